package com.prilavia.event;

import com.prilavia.sma.MessageView;

/**
 * Stand-in for the platform's event handler: the application's side of a binding, one method for
 * each kind of event the SMA host hands it.
 */
public interface IEventHandler {
  /**
   * A received message. Its transport headers are valid until this returns; the message is
   * acknowledged after it returns.
   */
  void onMessage(MessageView view);

  void onMessageStability(MessageView view, Exception status);

  void onBindingFailure(Exception cause);

  void onInboundMessageHandlingFault(String messageId, String destination, byte[] serializedPayload, Exception cause);
}
