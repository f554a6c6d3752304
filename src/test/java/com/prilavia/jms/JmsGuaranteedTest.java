/*
 * Tests guaranteed QoS against an in-JVM broker that each test starts and that outlives the
 * bindings opened in the test. A plain sender binding opened in @Before sends on the guaranteed
 * channel. The receiving side needs GuaranteedBinding, whose join sets up a durable subscription.
 * The tests check that subscription in the broker's topic region and reopen bindings to see what
 * is or is not redelivered. Every binding goes through open, so @After closes them all before
 * stopping the broker.
 */
package com.prilavia.jms;

import static com.prilavia.jms.Recorder.config;
import static com.prilavia.jms.Recorder.next;
import static com.prilavia.jms.Recorder.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.TopicRegion;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Guaranteed QoS through a subclass, on an in-JVM broker that outlives the bindings.
 */
public class JmsGuaranteedTest {
  static final String ADDRESS = "vm://guaranteed?create=false";
  static final MessageChannelDescriptor PAYMENTS = new MessageChannelDescriptor("payments", (short) 5,
      MessageChannel.Qos.Guaranteed);
  /**
   * The durable subscription name the binding is expected to use for user "user" on channel
   * "payments", ending in the hash code of the channel name.
   */
  static final String SUBSCRIPTION = "user-payments-" + "payments".hashCode();

  /**
   * A binding with guaranteed QoS, as a caller that wants it hands in.
   */
  static class GuaranteedBinding extends JmsMessageBusBinding {
    GuaranteedBinding(String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler) {
      super(userName, descriptor, eventHandler);
    }

    @Override
    protected boolean supportsGuaranteedQos() {
      return true;
    }
  }

  BrokerService broker;
  final List<JmsMessageBusBinding> bindings = new ArrayList<JmsMessageBusBinding>();
  final Recorder app = new Recorder();
  final Recorder senderApp = new Recorder();
  MessageChannel sender;

  @Before
  public void startBroker() throws Exception {
    broker = new BrokerService();
    // The name must match ADDRESS, or the bindings would find no broker.
    broker.setBrokerName("guaranteed");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.start();
    // the plain binding: guaranteed sends need no subclass
    sender = open(senderApp.start("sender", "sender", config(ADDRESS), PAYMENTS)).getMessageChannel("payments");
  }

  @After
  public void stopBroker() throws Exception {
    // Bindings are closed before the broker is stopped.
    for (JmsMessageBusBinding binding : bindings) {
      binding.close();
    }
    broker.stop();
  }

  JmsMessageBusBinding open(JmsMessageBusBinding binding) {
    bindings.add(binding);
    return binding;
  }

  /**
   * Opens the guaranteed binding and joins its channel.
   */
  JmsMessageBusBinding join() {
    // Recorder.start opens and starts the binding; the join on the channel then creates the
    // durable subscription.
    JmsMessageBusBinding binding = open(Recorder.start(new GuaranteedBinding("user",
        new MessageBusDescriptor("bus", config(ADDRESS), PAYMENTS), app)));
    binding.getMessageChannel("payments").join(null);
    return binding;
  }

  Set<String> durableSubscriptions() {
    return ((TopicRegion) ((RegionBroker) broker.getRegionBroker()).getTopicRegion()).getDurableSubscriptions()
        .keySet().stream().map(k -> k.getSubscriptionName()).collect(Collectors.toSet());
  }

  @Test
  public void messagesSentWhileClosedArriveOnReopen() throws Exception {
    // Closing without leaving keeps the durable subscription on the broker.
    join().close();
    assertTrue(durableSubscriptions().contains(SUBSCRIPTION));
    TopicConnection connection = new ActiveMQConnectionFactory(ADDRESS).createTopicConnection();
    try {
      TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
      // A plain subscriber sees the message while the binding is closed, so the test can check
      // that guaranteed sends are persistent.
      TopicSubscriber watcher = session.createSubscriber(session.createTopic("payments"));
      connection.start();
      sender.sendMessage(view(1, new byte[] { 1 }, null, 1), null);
      Message m = watcher.receive(5000);
      assertEquals(DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());
    } finally {
      connection.close();
    }
    // The sender is told that message 1 is stable.
    assertEquals(1, next(senderApp.stable).getMessageSequenceNumber());
    join();
    // The reopened binding receives the message that was sent while it was closed.
    assertEquals(1, next(app.received).getMessageSequenceNumber());
  }

  @Test
  public void handledMessagesAreAckedOnReceipt() throws Exception {
    JmsMessageBusBinding binding = join();
    sender.sendMessage(view(1, new byte[] { 1 }, null, 1), null);
    next(app.received);
    // drop the connection without the acks that close flushes
    binding.connections.get(0).connection.close();
    join();
    // Nothing is redelivered after the rejoin, so the message was acknowledged when it was
    // received.
    app.assertNothingReceived();
  }

  @Test
  public void aFailedHandlerIsAFaultWhoseAckCloseFlushes() throws Exception {
    JmsMessageBusBinding binding = join();
    // The handler throws, which must surface as an inbound fault carrying the handler's exception.
    app.failHandler = true;
    sender.sendMessage(view(1, new byte[] { 1 }, null, 1), null);
    assertEquals("handler failed", next(app.faults).getMessage());
    // Here the binding is closed properly, and the rejoin receiving nothing shows that the failed
    // message was acknowledged.
    binding.close();
    app.failHandler = false;
    join();
    app.assertNothingReceived();
  }

  @Test
  public void leaveDeletesTheSubscriptionAndCloseKeepsIt() throws Exception {
    MessageChannel channel = join().getMessageChannel("payments");
    // Closing the channel keeps the subscription, while leaving deletes it. A message sent after
    // leaving is therefore lost to the later join.
    channel.close();
    assertTrue(durableSubscriptions().contains(SUBSCRIPTION));
    channel.join(null);
    channel.leave();
    assertFalse(durableSubscriptions().contains(SUBSCRIPTION));
    sender.sendMessage(view(1, new byte[] { 1 }, null, 1), null);
    channel.join(null);
    app.assertNothingReceived();
  }

  @Test
  public void withoutTheSubclassJoinIsRefused() throws Exception {
    try {
      // The sender is a plain JmsMessageBusBinding, whose join refuses guaranteed channels.
      sender.join(null);
      fail("joined a guaranteed channel");
    } catch (UnsupportedOperationException e) {
      assertEquals("guaranteed QOS is not supported", e.getMessage());
    }
  }
}
