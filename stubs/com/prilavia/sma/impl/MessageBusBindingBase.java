/*
 * Public calls run the matching do* hook directly; channels are built lazily, once per name, by
 * computeIfAbsent over the descriptor's list, and an unknown name throws SmaException. close calls
 * doClose and then forgets all channels, joined or not. Provider flags are reread from the
 * properties on every call.
 */
package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.SmaException;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SMA host's side of a bus binding: the application's calls run the binding's
 * do* hooks, and what the binding receives is handed to the application's event handler.
 */
public abstract class MessageBusBindingBase implements MessageBusBinding {

  /**
   * Acknowledges one received message for the binding.
   */
  public abstract static class Acknowledger<T extends Acknowledger<T>> {
    protected Acknowledger(MessageBusBindingBase binding) {
    }

    protected abstract void doAck();

    protected abstract void doReset();

    public final void ack() {
      doAck();
    }
  }

  protected final Tracer tracer;
  protected final String tracePrefix;
  protected final MessageBusDescriptor descriptor;
  protected final MessageLatencyManager latencyManager = new MessageLatencyManager();
  private final String userName;
  final IEventHandler eventHandler;
  private final Map<String, MessageChannel> channels = new ConcurrentHashMap<String, MessageChannel>();
  final Set<MessageChannelBase> joinedChannels = ConcurrentHashMap.newKeySet();

  protected MessageBusBindingBase(Tracer tracer, String userName, MessageBusDescriptor descriptor,
      IEventHandler eventHandler) {
    this.tracer = tracer != null ? tracer : new Tracer();
    this.tracePrefix = "[" + descriptor.getName() + "] ";
    this.userName = userName;
    this.descriptor = descriptor;
    this.eventHandler = eventHandler;
  }

  protected abstract void doOpen() throws SmaException;

  protected abstract MessageChannel doGetMessageChannel(MessageChannelDescriptor channelDescriptor)
      throws SmaException;

  protected abstract void doStart() throws SmaException;

  protected abstract void doFlush(MessageBusBinding.FlushContext flushContext) throws SmaException;

  protected abstract boolean doCanFail();

  protected abstract boolean doAcksRequireFlush();

  protected abstract void doClose();

  public void open() {
    doOpen();
  }

  public void start() {
    doStart();
  }

  public MessageChannel getMessageChannel(String name) {
    return channels.computeIfAbsent(name, n -> {
      for (MessageChannelDescriptor c : descriptor.getChannels()) {
        if (c.getName().equals(n)) {
          return doGetMessageChannel(c);
        }
      }
      throw new SmaException("No channel '" + n + "' in bus '" + getName() + "'");
    });
  }

  public void flush(MessageBusBinding.FlushContext flushContext) {
    doFlush(flushContext);
  }

  public void close() {
    doClose();
    channels.clear();
    joinedChannels.clear();
  }

  public String getName() {
    return descriptor.getName();
  }

  public String getUserName() {
    return userName;
  }

  public boolean topicStartsWithChannel() {
    return UtlProps.getValue(descriptor.getProviderConfig(), "topic_starts_with_channel", true);
  }

  public boolean isSetKeyOnReceipt() {
    return UtlProps.getValue(descriptor.getProviderConfig(), "set_key_on_receipt", false);
  }

  public boolean isEnableInboundTransportHeaders() {
    return UtlProps.getValue(descriptor.getProviderConfig(), "enable_inbound_transport_headers", false);
  }

  /**
   * The joined channel of the given name (by id when there is no name), else the joined generic
   * recipient channel (id 32767), else null.
   */
  protected MessageChannel findMessageChannelForInboundMessageDispatch(XString name, short id) {
    MessageChannel generic = null;
    for (MessageChannelBase c : joinedChannels) {
      // A non-null name is matched by name alone, never by id; a match returns at once, and
      // generic is kept only as the fallback.
      if (name != null && !name.isNull() ? name.toString().equals(c.getName()) : c.getId() == id) {
        return c;
      }
      if (c.getId() == 32767) {
        generic = c;
      }
    }
    return generic;
  }

  protected void onFail(Exception cause) {
    eventHandler.onBindingFailure(cause);
  }

  protected void onInboundMessageHandlingFault(String messageId, String destination, MessageMetadata metadata,
      Object message, MessageTransportHeaders transportHeaders, byte[] serializedPayload,
      Acknowledger<?> acknowledger, Exception cause) {
    eventHandler.onInboundMessageHandlingFault(messageId, destination, serializedPayload, cause);
    if (acknowledger != null) {
      acknowledger.ack();
    }
  }
}
