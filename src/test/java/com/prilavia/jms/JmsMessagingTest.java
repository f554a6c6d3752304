/*
 * Tests best-effort messaging on the shared in-JVM broker. Each test opens a binding through
 * Recorder, joins channels with or without key filters, sends views made by Recorder.view and
 * reads what the Recorder queued on the delivery thread. Raw JMS publishers stand in for foreign
 * senders, to test how metadata properties are read and how bad messages become inbound faults.
 * The tests also cover flush contexts, leave and close, and the waypoint and latency hooks. @After
 * closes the binding and turns latency capture back off.
 */
package com.prilavia.jms;

import static com.prilavia.jms.Recorder.config;
import static com.prilavia.jms.Recorder.next;
import static com.prilavia.jms.Recorder.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.StringValue;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Message;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Test;

/**
 * Best-effort messaging through the binding on an in-JVM ActiveMQ broker.
 */
public class JmsMessagingTest {
  /**
   * The same address is used by JmsConnectionTest for its JNDI case.
   */
  static final String BROKER = "vm://localhost?broker.persistent=false";
  static final MessageChannelDescriptor ORDERS = new MessageChannelDescriptor("orders", (short) 1,
      MessageChannel.Qos.BestEffort);
  static final MessageChannelDescriptor OTHER = new MessageChannelDescriptor("other", (short) 2,
      MessageChannel.Qos.BestEffort);
  /**
   * 32767 is the largest short. topicsWithoutTheChannelNeedAKeyOrFilter uses this channel to
   * receive messages of channels that are not joined.
   */
  static final MessageChannelDescriptor GENERIC = new MessageChannelDescriptor("generic", (short) 32767,
      MessageChannel.Qos.BestEffort);

  final Recorder app = new Recorder();
  JmsMessageBusBinding binding;

  @After
  public void close() {
    // The flag is static, so it is turned off again so that it does not carry over into the next
    // test.
    MessageLatencyManager.captureMsgLatencyStats = false;
    if (binding != null) {
      binding.close();
    }
  }

  @Test
  public void sendsAndReceivesEachEncoding() throws Exception {
    binding = app.start("bus", "user", config(BROKER), ORDERS);
    MessageChannel channel = binding.getMessageChannel("orders");
    channel.join(null);
    byte[] bytes = "payload".getBytes(StandardCharsets.UTF_8);
    StringValue proto = StringValue.of("proto");
    // sent encoding, message, arriving encoding (XBUF and XBUF2 travel as PROTOBUF), arriving message
    Object[][] cases = { { 1, bytes, 1, bytes }, { 3, bytes, 4, bytes }, { 7, bytes, 4, bytes },
        { 6, bytes, 6, bytes }, { 4, proto, 4, proto.toByteArray() }, { 5, "{\"a\":1}", 5, "{\"a\":1}" } };
    for (int i = 0; i < cases.length; i++) {
      channel.sendMessage(view((Integer) cases[i][0], cases[i][1], null, i + 1), null);
      MessageView received = next(app.received);
      assertEquals((int) (Integer) cases[i][2], received.getMessageEncodingType());
      if (cases[i][3] instanceof byte[]) {
        assertArrayEquals((byte[]) cases[i][3], (byte[]) received.getMessage());
      } else {
        assertEquals(cases[i][3], received.getMessage());
      }
      // These are the fixed header values that Recorder.view writes, so they must survive the
      // round trip unchanged.
      assertEquals(3, received.getVfid());
      assertEquals(9, received.getType());
      assertEquals(11, received.getMessageSender());
      assertEquals(12, received.getMessageFlow());
      assertEquals(i + 1, received.getMessageSequenceNumber());
      assertNull(received.getMessageKey());
    }
  }

  @Test
  public void topicsStartWithTheChannelByDefault() throws Exception {
    binding = app.start("bus", "user", config(BROKER, "set_key_on_receipt", "true"), ORDERS);
    MessageChannel channel = binding.getMessageChannel("orders");
    // With the "eu" filter, only the send whose key is "eu" matches, so sequence number 3 is the
    // first to arrive. The topic is the channel followed by "/" and the key.
    channel.join(new String[] { "eu" });
    channel.sendMessage(view(5, "{}", "us", 1), null);
    channel.sendMessage(view(5, "{}", null, 2), null);
    channel.sendMessage(view(5, "{}", "eu", 3), null);
    MessageView received = next(app.received);
    assertEquals(3, received.getMessageSequenceNumber());
    assertEquals("orders/eu", received.getMessageKey());
    channel.leave();
    // After rejoining with no filter, a send without a key arrives on the plain channel topic
    // "orders".
    channel.join(null);
    channel.sendMessage(view(5, "{}", null, 4), null);
    assertEquals("orders", next(app.received).getMessageKey());
  }

  @Test
  public void topicsWithoutTheChannelNeedAKeyOrFilter() throws Exception {
    // With topics that do not start with the channel, the key alone is the topic. A join needs
    // filters and a send needs a key.
    binding = app.start("bus", "user", config(BROKER, "topic_starts_with_channel", "false",
        "set_key_on_receipt", "true", "enable_inbound_transport_headers", "true"), ORDERS, OTHER, GENERIC);
    MessageChannel channel = binding.getMessageChannel("orders");
    try {
      channel.join(null);
      fail("joined without filters");
    } catch (SmaException expected) {
    }
    try {
      channel.sendMessage(view(5, "{}", null, 1), null);
      fail("sent without a key");
    } catch (SmaException expected) {
    }
    channel.join(new String[] { "eu" });
    channel.sendMessage(view(5, "{}", "eu", 2), null);
    MessageView received = next(app.received);
    assertEquals("eu", received.getMessageKey());
    // The JMS message ID is a broker ID. No received-channel header is set because the message
    // came through its own joined channel.
    assertTrue(((String) app.lastHeaders[0]).startsWith("ID:"));
    assertNull(app.lastHeaders[1]);

    // a message of a channel that is not joined goes to the generic channel, with its channel name
    binding.getMessageChannel("generic").join(new String[] { "any" });
    // "other" is never joined, so its message with key "any" is delivered through the generic
    // channel. The received-channel header carries "other".
    binding.getMessageChannel("other").sendMessage(view(5, "{}", "any", 3), null);
    assertEquals(3, next(app.received).getMessageSequenceNumber());
    assertEquals(XString.create("other"), app.lastHeaders[1]);
  }

  @Test
  public void badInboundMessagesAreFaultsAndReceivingGoesOn() throws Exception {
    binding = app.start("bus", "user", config(BROKER), ORDERS);
    binding.getMessageChannel("orders").join(null);
    TopicConnection connection = new ActiveMQConnectionFactory(BROKER).createTopicConnection();
    try {
      TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
      Message v1Json = metadata(session.createTextMessage("{\"type\": 7}"), "orders");
      Message v1Bytes = metadata(session.createBytesMessage(), "orders");
      Message noMetadata = session.createTextMessage("{}");
      Message version3 = metadata(session.createTextMessage("{}"), "orders");
      version3.setByteProperty("x-sma-metadata-version", (byte) 3);
      Message notJoined = metadata(session.createTextMessage("{\"type\": 7}"), "other");
      // Four bad messages come first: a bytes message, one without metadata, one with metadata
      // version 3 and one for the channel that is not joined. Only the JSON message with version 1
      // metadata is received after them.
      for (Message m : new Message[] { v1Bytes, noMetadata, version3, notJoined, v1Json }) {
        session.createPublisher(session.createTopic("orders")).publish(m);
      }
      for (int i = 0; i < 4; i++) {
        next(app.faults);
      }
      MessageView received = next(app.received);
      // The view type 7 is read from the JSON "type" field, and encoding 5 comes from the metadata
      // property.
      assertEquals(7, received.getType());
      assertEquals(5, received.getMessageEncodingType());
      // No fault is left over beyond the four bad messages.
      assertTrue(app.faults.isEmpty());
    } finally {
      connection.close();
    }
  }

  /**
   * Version 1 SMA metadata, as a sender that sets no version property writes it.
   */
  static Message metadata(Message m, String channel) throws Exception {
    m.setBooleanProperty("x-sma-metadata-present", true);
    m.setByteProperty("x-sma-metadata-ec", (byte) 5);
    m.setShortProperty("x-sma-metadata-vfid", (short) 1);
    m.setIntProperty("x-sma-metadata-sender", 1);
    m.setIntProperty("x-sma-metadata-flow", 1);
    m.setLongProperty("x-sma-metadata-sno", 1);
    m.setShortProperty("x-sma-metadata-chid", (short) 1);
    m.setStringProperty("x-sma-metadata-chname", channel);
    return m;
  }

  @Test
  public void flushContextsCompleteOnFlushAndSend() throws Exception {
    binding = app.start("bus", "user", config(BROKER), ORDERS);
    MessageChannel channel = binding.getMessageChannel("orders");
    // The first pass flushes each context directly, and the second passes it to a send on a
    // channel that was never joined.
    for (boolean bySend : new boolean[] { false, true }) {
      MessageBusBinding.SynchronousBlockingFlushContext blocking = new MessageBusBinding.SynchronousBlockingFlushContext();
      MessageBusBinding.SynchronousNonBlockingFlushContext nonBlocking = new MessageBusBinding.SynchronousNonBlockingFlushContext();
      MessageBusBinding.AsynchronousFlushContext async = new MessageBusBinding.AsynchronousFlushContext();
      for (MessageBusBinding.FlushContext context : new MessageBusBinding.FlushContext[] { blocking, nonBlocking, async }) {
        if (bySend) {
          assertTrue(channel.sendMessage(view(1, new byte[1], null, 1), context));
        } else {
          binding.flush(context);
        }
      }
      // All three contexts complete within the call, so the asynchronous one is also not left in
      // progress.
      assertTrue(blocking.complete && nonBlocking.complete && async.syncComplete);
      assertFalse(async.inProgress);
    }
  }

  @Test
  public void nothingArrivesAfterLeaveOrClose() throws Exception {
    binding = app.start("bus", "user", config(BROKER), ORDERS);
    MessageChannel channel = binding.getMessageChannel("orders");
    channel.join(null);
    channel.sendMessage(view(1, new byte[1], null, 1), null);
    next(app.received);
    channel.leave();
    // Leaving twice does not throw, and a send after leaving does not arrive.
    channel.leave();
    channel.sendMessage(view(1, new byte[1], null, 2), null);
    app.assertNothingReceived();
    channel.join(null);
    channel.close();
    binding.close();
    // The binding is already closed, so the field is cleared and @After does not close it again.
    binding = null;
    assertTrue(app.faults.isEmpty() && app.failures.isEmpty());
  }

  @Test
  public void waypointsAndLatencyTimestamps() throws Exception {
    // Delivery runs on the inbound session's thread, so only the order within each direction is fixed.
    List<String> outbound = new CopyOnWriteArrayList<String>();
    List<String> inbound = new CopyOnWriteArrayList<String>();
    // The listener sorts each waypoint into a list by direction.
    MessageWaypointListenerRegistry.register((waypoint, direction, message) ->
        (direction == MessageWaypointListener.MessagingDirection.Outbound ? outbound : inbound).add(waypoint.name()));
    MessageLatencyManager.captureMsgLatencyStats = true;
    binding = app.start("bus", "user", config(BROKER), ORDERS);
    MessageChannel channel = binding.getMessageChannel("orders");
    channel.join(null);
    MessageView sent = view(1, new byte[1], null, 1);
    channel.sendMessage(sent, null);
    next(app.received);
    assertEquals("[s1, s2, w1, w2]", outbound.toString());
    assertEquals("[r, d1]", inbound.toString());
    // The latency timestamps are written into the sent view itself and must not decrease from
    // origin to the end of the wire send.
    assertTrue(0 < sent.getOriginTs() && sent.getOriginTs() <= sent.getPreSerializeTs()
        && sent.getPreSerializeTs() <= sent.getPostSerializeTs() && sent.getPostSerializeTs() <= sent.getPreWireTs()
        && sent.getPreWireTs() <= sent.getPostWireSendTs());
  }
}
