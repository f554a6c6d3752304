/*
 * Runs one pass of the binding from the host side. It reads the provider configuration or falls
 * back to an in-JVM broker, and builds a descriptor for one best-effort channel. Opening, starting
 * and joining must happen in that order before any send. Each message argument goes out twice, and
 * a latch counted down by the handler's onMessage makes main wait for every copy. The channel is
 * left and the binding closed before the process exits.
 */
package com.prilavia.jms;

import com.google.gson.JsonObject;
import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the SMA host's part for one run of the binding: opens and starts it, joins one best-effort
 * channel, sends each message argument as one JSON and one CUSTOM message, prints what arrives,
 * then leaves and closes.
 * <p>
 * Usage: JmsExample [provider-config.properties | -] [message ...]. Without a config file ("-"),
 * the Address is an in-JVM ActiveMQ broker.
 */
public class JmsExample {

  public static void main(String[] args) {
    try {
      final Properties providerConfig = new Properties();
      // Only a first argument that is neither missing nor "-" is read as a properties file. A load
      // failure reaches the outer catch and exits with status 1.
      if (args.length > 0 && !args[0].equals("-")) {
        try (Reader reader = new FileReader(args[0])) {
          providerConfig.load(reader);
        }
      } else {
        providerConfig.setProperty("Address", "vm://localhost?broker.persistent=false");
      }
      // Every argument after the first is a message. Math.max keeps the count at 0 when no
      // arguments are given (0 - 1 = -1 becomes 0).
      final int messageCount = Math.max(0, args.length - 1);
      // Each message is sent twice, so for example three messages make the latch wait for 6
      // arrivals.
      final CountDownLatch arrived = new CountDownLatch(2 * messageCount);

      IEventHandler handler = new IEventHandler() {
        @Override
        public void onMessage(MessageView view) {
          Object message = view.getMessage();
          System.out.println("received #" + view.getMessageSequenceNumber() + " (encoding "
              + view.getMessageEncodingType() + "): "
              + (message instanceof byte[] ? new String((byte[]) message, StandardCharsets.UTF_8) : message));
          // The count drops once per arrival on whatever thread delivers the message. This is what
          // releases the await below.
          arrived.countDown();
        }

        @Override
        public void onMessageStability(MessageView view, Exception status) {
          System.out.println("stable #" + view.getMessageSequenceNumber() + (status != null ? ": " + status : ""));
        }

        @Override
        public void onBindingFailure(Exception cause) {
          System.out.println("binding failed: " + cause);
        }

        @Override
        public void onInboundMessageHandlingFault(String messageId, String destination, byte[] serializedPayload,
            Exception cause) {
          System.out.println("inbound fault on '" + destination + "' (" + messageId + "): " + cause);
        }
      };

      MessageBusDescriptor descriptor = new MessageBusDescriptor("example", providerConfig,
          new MessageChannelDescriptor("example", (short) 1, MessageChannel.Qos.BestEffort));
      JmsMessageBusBinding binding = new JmsMessageBusBinding("example", descriptor, handler);
      binding.open();
      binding.start();
      MessageChannel channel = binding.getMessageChannel("example");
      // A null filter list joins the whole channel.
      channel.join(null);

      long sno = 0;
      for (int i = 1; i < args.length; i++) {
        JsonObject json = new JsonObject();
        json.addProperty("text", args[i]);
        // A JSON object with one "text" field, sent as encoding 5. Sequence numbers rise by one
        // per send, so argument i gets 2i-1 for this JSON copy and 2i for the byte copy below.
        channel.sendMessage(new MessageView(5, json.toString(), null, (short) 1, (short) 1, 1, 0, ++sno, null), null);
        channel.sendMessage(new MessageView(1, args[i].getBytes(StandardCharsets.UTF_8), null, (short) 1, (short) 2,
            1, 0, ++sno, null), null);
        System.out.println("sent #" + (sno - 1) + " and #" + sno + ": " + args[i]);
      }
      // If fewer than all copies arrive within 10 seconds, the exception says how many are missing
      // and the run ends with status 1.
      if (!arrived.await(10, TimeUnit.SECONDS)) {
        throw new IllegalStateException(arrived.getCount() + " of " + 2 * messageCount + " messages did not arrive");
      }

      // The channel is left before the binding is closed. An explicit exit follows, so the status
      // code reports success or failure.
      channel.leave();
      binding.close();
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
