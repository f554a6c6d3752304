/*
 * Acts as the IEventHandler for the tests. The binding's threads put each received message,
 * stability notice, binding failure and inbound fault into its own blocking queue. Tests then take
 * from these queues with next or assertNothingReceived, which bound the wait. The static helpers
 * build configurations and test views and open bindings, so every test shares the same
 * open-then-start order and the same header values.
 */
package com.prilavia.jms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The application's side in the tests: records what the binding hands it, and opens bindings.
 */
class Recorder implements IEventHandler {
  /**
   * The queues are unbounded and thread-safe, so the handlers never block the binding's delivery
   * thread.
   */
  final BlockingQueue<MessageView> received = new LinkedBlockingQueue<MessageView>();
  final BlockingQueue<MessageView> stable = new LinkedBlockingQueue<MessageView>();
  final BlockingQueue<Exception> failures = new LinkedBlockingQueue<Exception>();
  final BlockingQueue<Exception> faults = new LinkedBlockingQueue<Exception>();
  /** The JMS message ID and received channel headers of the last message. */
  volatile Object[] lastHeaders;
  volatile boolean failHandler;

  @Override
  public void onMessage(MessageView view) {
    MessageTransportHeaders headers = view.getTransportHeaders();
    // Both headers are copied while the message is being handled so that tests can check them
    // afterwards. A message without transport headers sets the field to null.
    lastHeaders = headers == null ? null : new Object[] {
        headers.getHeader(JmsBindingProperties.TRANSPORT_HEADER_JMS_MESSAGE_ID),
        headers.getHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL) };
    // The throw comes after the headers are recorded and before the view is queued, so a failed
    // message never shows up in received.
    if (failHandler) {
      throw new IllegalStateException("handler failed");
    }
    received.add(view);
  }

  @Override
  public void onMessageStability(MessageView view, Exception status) {
    stable.add(view);
  }

  @Override
  public void onBindingFailure(Exception cause) {
    failures.add(cause);
  }

  @Override
  public void onInboundMessageHandlingFault(String messageId, String destination, byte[] serializedPayload,
      Exception cause) {
    faults.add(cause);
  }

  static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
    // next waits at most 5 seconds and fails with "nothing arrived" instead of blocking the test.
    T t = queue.poll(5, TimeUnit.SECONDS);
    assertNotNull("nothing arrived", t);
    return t;
  }

  void assertNothingReceived() throws InterruptedException {
    // Absence can only be checked by waiting, here for 300 ms.
    assertNull(received.poll(300, TimeUnit.MILLISECONDS));
  }

  static Properties config(String address, String... keysAndValues) {
    Properties config = new Properties();
    config.setProperty("Address", address);
    // Arguments are read as key and value pairs. An odd count makes the last key read past the
    // array and throw.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return config;
  }

  /**
   * Creates, opens and starts a binding of the given name and user.
   */
  JmsMessageBusBinding start(String name, String user, Properties config, MessageChannelDescriptor... channels) {
    return start(new JmsMessageBusBinding(user, new MessageBusDescriptor(name, config, channels), this));
  }

  static JmsMessageBusBinding start(JmsMessageBusBinding binding) {
    // open must come before start.
    binding.open();
    binding.start();
    return binding;
  }

  static MessageView view(int encodingType, Object message, String key, long sno) {
    // vfid 3, type 9, sender 11 and flow 12 are fixed, which is what JmsMessagingTest checks on
    // arrival.
    return new MessageView(encodingType, message, key, (short) 3, (short) 9, 11, 12, sno, null);
  }
}
