/*
 * Tests how the binding connects to ActiveMQ. Most tests start their own TCP broker through
 * startBroker, while the JNDI test uses the shared in-JVM broker. Every binding goes through open,
 * which stores it so that the @After method closes it and then stops any broker. A test that
 * closes its binding itself sets the field to null to avoid a second close. clientIds reads the
 * broker's view of its connections to check pooling and the client IDs the binding sets.
 */
package com.prilavia.jms;

import static com.prilavia.jms.Recorder.config;
import static com.prilavia.jms.Recorder.next;
import static com.prilavia.jms.Recorder.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.junit.After;
import org.junit.Test;

/**
 * Connections: direct and JNDI, the pool and its client IDs, credentials, retries and failure.
 */
public class JmsConnectionTest {
  final Recorder app = new Recorder();
  /**
   * Stays null in tests that use the in-JVM broker, which is why close checks it.
   */
  BrokerService broker;
  JmsMessageBusBinding binding;

  @After
  public void close() throws Exception {
    if (binding != null) {
      binding.close();
    }
    if (broker != null) {
      broker.stop();
    }
  }

  /**
   * Starts a broker on a loopback port, with one user "app" (password "secret") when secured, and
   * returns its address.
   */
  String startBroker(boolean secured) throws Exception {
    broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    if (secured) {
      broker.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(
          Arrays.asList(new AuthenticationUser("app", "secret", "users"))) });
    }
    // Port 0 binds any free loopback port, and the publishable string gives the address a client
    // must use.
    String address = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
    broker.start();
    return address;
  }

  JmsMessageBusBinding open(Properties config) {
    // The assignment only happens when start returns. A failed open therefore leaves the field as
    // it was, with nothing for @After to close.
    return binding = app.start("bus", "user", config, JmsMessagingTest.ORDERS);
  }

  /**
   * The client IDs of the broker's connections.
   */
  Set<String> clientIds() throws Exception {
    // A TreeSet sorts the IDs, so a pool's IDs compare as a fixed string in the order -1, -2.
    Set<String> ids = new TreeSet<String>();
    for (Connection c : broker.getBroker().getClients()) {
      ids.add(c.getConnectionId());
    }
    return ids;
  }

  @Test
  public void connectsThroughJndi() throws Exception {
    // A full JNDI configuration, with the connection factory looked up under the name
    // TopicConnectionFactory.
    Properties config = config(JmsMessagingTest.BROKER, "jndi", "true", "jndi_contextfactory",
        "org.apache.activemq.jndi.ActiveMQInitialContextFactory", "jndi_principal", "app", "jndi_credentials",
        "secret", "jndi_connectionfactory", "TopicConnectionFactory");
    // Each required key is removed in turn. Opening must then fail permanently, with a message
    // that names the missing key in single quotes.
    for (String key : new String[] { "Address", "jndi_contextfactory", "jndi_principal", "jndi_credentials",
        "jndi_connectionfactory" }) {
      // The clone keeps the full configuration intact for the next key and for the final open.
      Properties incomplete = (Properties) config.clone();
      incomplete.remove(key);
      try {
        open(incomplete);
        fail("opened without " + key);
      } catch (SmaPermanentException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("'" + key + "'"));
      }
    }
    // With every key present the binding opens, and one sent message must come back through the
    // joined channel.
    MessageChannel channel = open(config).getMessageChannel("orders");
    channel.join(null);
    channel.sendMessage(view(1, new byte[1], null, 1), null);
    next(app.received);
  }

  @Test
  public void poolsConnectionsAndSessionsWithTheirClientIds() throws Exception {
    String address = startBroker(false);
    // Two connections with three sessions each.
    open(config(address, "connection_pool_size", "2", "sessions_per_connection", "3"));
    assertEquals(2, binding.connections.size());
    assertEquals(3, binding.connections.get(1).sessions.size());
    // best-effort delivery has a session that no outbound thread is given
    assertFalse(binding.connections.get(0).sessions.contains(binding.connections.get(0).inSession));
    // The IDs are built from the bus name "bus" and the user "user", with a 1-based suffix for
    // each pooled connection.
    assertEquals("[X-SMA-bus-user-1, X-SMA-bus-user-2]", clientIds().toString());

    // each outbound thread gets its own session while there are sessions to go round
    Set<Object> sessions = ConcurrentHashMap.newKeySet();
    // At waypoint w2 the parent of the message's producer ID is a session ID, so the set counts
    // the distinct sessions that sent.
    MessageWaypointListenerRegistry.register((waypoint, direction, message) -> {
      if (waypoint == MessageWaypointListener.Waypoint.w2) {
        sessions.add(((ActiveMQMessage) message).getMessageId().getProducerId().getParentId());
      }
    });
    MessageChannel channel = binding.getMessageChannel("orders");
    // Each thread is joined before the next starts, so the sends run one at a time but on six
    // distinct threads. With 2 connections of 3 sessions each, six distinct sessions are expected.
    for (int i = 0; i < 6; i++) {
      Thread thread = new Thread(() -> channel.sendMessage(view(1, new byte[1], null, 1), null));
      thread.start();
      thread.join();
    }
    assertEquals(6, sessions.size());
    binding.close();

    // Pairs of configuration keys and expected client IDs. An empty expectation means the broker
    // assigned the ID, which must start with "ID:". For example, the defaults give one connection
    // "X-SMA-bus-user" with no suffix, the legacy flag gives "user-bus", and set_client_id false
    // gives a broker ID.
    String[][] cases = { {}, { "X-SMA-bus-user" }, { "use_legacy_client_id", "true" }, { "user-bus" },
        { "client_id", "abc" }, { "abc" }, { "set_client_id", "false" }, {} };
    for (int i = 0; i < cases.length; i += 2) {
      open(config(address, cases[i]));
      Set<String> ids = clientIds();
      if (cases[i + 1].length > 0) {
        assertEquals(Arrays.asList(cases[i + 1]).toString(), ids.toString());
      } else {
        assertTrue(ids.toString(), ids.size() == 1 && ids.iterator().next().startsWith("ID:"));
      }
      binding.close();
    }
    binding = null;
  }

  @Test
  public void wrongCredentialsFailAtOnce() throws Exception {
    String address = startBroker(true);
    open(config(address, "username", "app", "password", "secret"));
    binding.close();
    long start = System.currentTimeMillis();
    try {
      // The retry interval is 5 seconds, so the 4-second bound below holds only if a rejected
      // password is not retried.
      open(config(address, "username", "app", "password", "wrong", "connection_open_retry_interval", "5"));
      fail("opened with a wrong password");
    } catch (SmaPermanentException expected) {
    }
    assertTrue(System.currentTimeMillis() - start < 4000);
    binding = null;
  }

  @Test
  public void refusedConnectionsAreRetried() throws Exception {
    int port;
    // The socket is closed at once, which leaves a free port with nothing listening, so every
    // connect is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // retry count, interval (seconds), least and most time taken
    String[][] cases = { { "2", "0.5", "1000", "1450" }, { "1", "0.1", "250", "480" } };
    for (String[] c : cases) {
      long start = System.currentTimeMillis();
      try {
        open(config("tcp://localhost:" + port, "connection_open_retry_count", c[0],
            "connection_open_retry_interval", c[1]));
        fail("opened on a closed port");
      } catch (SmaException e) {
        // A refused connection is a retryable SmaException, never a permanent one.
        assertFalse(e instanceof SmaPermanentException);
      }
      long took = System.currentTimeMillis() - start;
      assertTrue(took + " ms", took >= Long.parseLong(c[2]) && took < Long.parseLong(c[3]));
    }

    // a client ID that is already in use
    String address = startBroker(false);
    open(config(address));
    try {
      // A second binding with the same bus and user asks for the client ID the first one holds.
      // With no retries this fails at once, and the failure must still not be permanent.
      app.start("bus", "user", config(address, "connection_open_retry_count", "0"), JmsMessagingTest.ORDERS);
      fail("opened with a client ID in use");
    } catch (SmaException e) {
      assertFalse(e instanceof SmaPermanentException);
    }
  }

  @Test
  public void aStoppedServerFailsTheBinding() throws Exception {
    open(config(startBroker(false)));
    // Stopping the broker under an open binding must reach the handler as a binding failure.
    broker.stop();
    next(app.failures);
  }
}
