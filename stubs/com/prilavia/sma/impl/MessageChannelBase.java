package com.prilavia.sma.impl;

import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.trace.Tracer;

/**
 * Stand-in for the SMA host's side of a message channel: the application's calls run the
 * channel's do* hooks, join and leave tell the binding which channels are joined, and what the
 * channel receives is handed to the application's event handler.
 */
public abstract class MessageChannelBase implements MessageChannel {
  protected final Tracer tracer;
  protected final String tracePrefix;
  protected final MessageChannelDescriptor descriptor;
  /**
   * The channel's id and name as they go on the wire.
   */
  protected final MessageChannelDescriptor wireInfo;
  private final MessageBusBindingBase binding;

  protected MessageChannelBase(Tracer tracer, MessageChannelDescriptor descriptor, MessageBusBindingBase binding) {
    this.tracer = tracer != null ? tracer : binding.tracer;
    this.tracePrefix = binding.tracePrefix + "[" + descriptor.getName() + "] ";
    this.descriptor = descriptor;
    this.wireInfo = descriptor;
    this.binding = binding;
  }

  protected abstract boolean doSend(MessageView view, MessageBusBinding.FlushContext flushContext, int flags)
      throws SmaException;

  protected abstract void doJoin(String[] filters, int flags) throws SmaException;

  protected abstract void doLeave(int flags) throws SmaException;

  protected abstract void doClose() throws SmaException;

  @Override
  public String getName() {
    return descriptor.getName();
  }

  @Override
  public Qos getQos() {
    return descriptor.getChannelQos();
  }

  public short getId() {
    return descriptor.getChannelId();
  }

  @Override
  public void join(String[] filters) {
    doJoin(filters, 0);
    binding.joinedChannels.add(this);
  }

  @Override
  public void leave() {
    doLeave(0);
    binding.joinedChannels.remove(this);
  }

  @Override
  public boolean sendMessage(MessageView view, MessageBusBinding.FlushContext flushContext) {
    return doSend(view, flushContext, 0);
  }

  @Override
  public void close() {
    doClose();
    binding.joinedChannels.remove(this);
  }

  /**
   * Hands a received message to the application, then acknowledges it when an acknowledger is
   * given.
   */
  protected final void onMessage(Object message, MessageTransportHeaders transportHeaders, short vfid, short vtype,
      byte encodingType, int sender, int flow, long sno, XString key,
      MessageBusBindingBase.Acknowledger<?> acknowledger, long originTs, long preWireTs, long postWireTs,
      long preDeserializeTs) {
    binding.eventHandler.onMessage(new MessageView(encodingType, message, key == null ? null : key.toString(), vfid,
        vtype, sender, flow, sno, transportHeaders));
    if (acknowledger != null) {
      acknowledger.ack();
    }
  }

  protected final void onMessageStability(MessageView view) {
    onMessageStability(view, null);
  }

  protected final void onMessageStability(MessageView view, Exception status) {
    binding.eventHandler.onMessageStability(view, status);
  }
}
