/*
 * Flush contexts record their mode at construction; their public volatile flags are left for the
 * binding to set.
 */
package com.prilavia.sma;

import com.prilavia.lang.XString;

/**
 * Stand-in for the SMA bus binding type: its transport header name and its flush contexts.
 */
public interface MessageBusBinding {
  XString TRANSPORT_HEADER_RECEIVED_CHANNEL = XString.create("ReceivedChannel", true, true);

  enum FlushMode {
    SYNC_BLOCKING, SYNC_NON_BLOCKING, ASYNC
  }

  abstract class FlushContext {
    public final FlushMode flushMode;

    protected FlushContext(FlushMode flushMode) {
      this.flushMode = flushMode;
    }
  }

  class SynchronousBlockingFlushContext extends FlushContext {
    public volatile boolean complete;

    public SynchronousBlockingFlushContext() {
      super(FlushMode.SYNC_BLOCKING);
    }
  }

  class SynchronousNonBlockingFlushContext extends FlushContext {
    public volatile boolean complete;

    public SynchronousNonBlockingFlushContext() {
      super(FlushMode.SYNC_NON_BLOCKING);
    }
  }

  class AsynchronousFlushContext extends FlushContext {
    public volatile boolean inProgress = true;
    public volatile boolean syncComplete;
    public volatile Exception status;

    public AsynchronousFlushContext() {
      super(FlushMode.ASYNC);
    }
  }
}
