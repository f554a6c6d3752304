/*
 * Connects to a JMS provider over a pool of topic connections, publishes outbound messages with
 * SMA metadata carried as JMS properties, and turns inbound JMS messages back into SMA metadata
 * for dispatch to channels. doOpen reads the provider configuration, builds one connection factory
 * and then one ConnectionContext per pooled connection, retrying failures that are not permanent.
 * doStart starts the connections, and doClose stops and closes them. Each sending thread is bound
 * to one outbound session by round robin, and sends lock that session because threads can share
 * it. Inbound best-effort and durable subscriptions all live on the inbound sessions of connection
 * 0.
 */
package com.prilavia.jms;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlTime;
import com.prilavia.util.UtlUnit;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

public class JmsMessageBusBinding extends MessageBusBindingBase implements ExceptionListener {

  /**
   * Record of one open durable subscription. onChannelClose uses it to close the subscriber, and
   * unsubscribeGuaranteed uses it to find and drop the entry; toString only feeds the log lines.
   */
  private static class DurableSubscriptionInfo {
    final String durableSubscriptionName;
    final String channelName;
    final String destination;
    final TopicSubscriber subscriber;

    DurableSubscriptionInfo(String pName, String pChannelName, String pDestination, TopicSubscriber pSubscriber) {
      durableSubscriptionName = pName;
      channelName = pChannelName;
      destination = pDestination;
      subscriber = pSubscriber;
    }

    @Override
    public String toString() {
      return "name=" + durableSubscriptionName + "topic=" + destination + ",channel=" + channelName;
    }
  }

  /**
   * Durable subscriptions grouped by owning channel; subscribeGuaranteed adds entries,
   * unsubscribeGuaranteed removes one by subscriber identity, and onChannelClose removes the whole
   * list. It is a plain HashMap with no locking of its own.
   */
  HashMap<MessageChannel, List<DurableSubscriptionInfo>> openDurableSubs = new HashMap<MessageChannel, List<DurableSubscriptionInfo>>();

  /**
   * Acknowledger Implementation
   */
  private final class JmsAcknowledger extends Acknowledger<JmsAcknowledger> {
    private Message message;
    private JmsMessageChannel channel;
    /**
     * Counts doAck calls since the last reset, so that only the first call acknowledges the JMS
     * message and later calls only log a warning.
     */
    volatile int ackCount = 0;

    JmsAcknowledger(JmsMessageChannel pChannel, Message pJmsMessage) {
      super(JmsMessageBusBinding.this);
      message = pJmsMessage;
      channel = pChannel;
    }

    /**
     * Acknowledges through the channel rather than on the message directly. A JMSException is
     * logged and not rethrown, so the caller never sees an acknowledgement failure.
     */
    @Override
    protected final void doAck() {
      try {
        if (tracer.debug) {
          tracer.log("Acknowledging message from: " + message.getJMSDestination().toString(), Tracer.Level.DEBUG);
        }
        // The pre-increment makes the first call see 1; for example, a second doAck on the same
        // instance sees 2 and takes the warning branch.
        if (++ackCount == 1) {
          channel.acknowledgeMessage(message);
        } else {
          tracer.log("Duplicate acknowledging message from: " + message.getJMSDestination().toString(),
              Tracer.Level.WARNING);
        }
      } catch (JMSException jmse) {
        tracer.log(tracePrefix + "Failed to acknowlege message [ " + jmse.toString() + "]", Tracer.Level.WARNING);
      }
    }

    /**
     * Drops the message reference and zeroes the counter, so the next doAck after a reset
     * acknowledges again instead of being treated as a duplicate.
     */
    @Override
    protected final void doReset() {
      message = null;
      ackCount = 0;
    }
  }

  /**
   * Configuration fields set in doOpen from the provider properties; the connection and session
   * counts are clamped to at least 1 and the retry count to at least 0.
   */
  private int connectionPoolSize;
  private int connectionOpenRetries;
  private long connectionOpenRetryIntervalMillis;
  private int sessionsPerConnection;
  private String username;
  private String password;
  private String clientID;
  private boolean setClientID;
  protected boolean jndi;
  private String jndiContextFactory;
  private String jndiPrincipal;
  private String jndiCredentials;
  private String jndiTopicConnectionFactory;

  /**
   * Round-robin cursor over connections for binding new sending threads; it only grows, and
   * getOutSession reduces it modulo the pool size.
   */
  private int nextThreadConnection;
  protected List<ConnectionContext> connections;
  /**
   * Maps each sending thread to its outbound session; an entry is made on the thread's first send
   * and never replaced.
   */
  private ConcurrentHashMap<Thread, TopicSession> threadSessions;

  /**
   * Open subscribers keyed by "<channel name>:<topic>", for example "orders:t1", shared by
   * best-effort and durable subscriptions.
   */
  protected ConcurrentHashMap<String, TopicSubscriber> subscribers;
  /**
   * One publisher per outbound session, filled while each ConnectionContext is built and looked up
   * by send under the session lock.
   */
  protected ConcurrentHashMap<TopicSession, TopicPublisher> publishers;

  /**
   * One pooled JMS connection with its outbound sessions and its inbound sessions. Only connection
   * 0's inbound sessions are used for subscriptions, although every context creates them.
   */
  protected final class ConnectionContext {
    public final TopicConnection connection;
    public final TopicSession inSession;
    public final List<TopicSession> sessions;
    public final TopicSession inGuarSession;
    public int nextThreadSession;

    /**
     * Builds the connection and all its sessions. On any failure it closes whatever was already
     * opened and then maps the error: failures that can be retried become SmaException, which
     * doOpen retries, and failures that cannot become SmaPermanentException, which doOpen does not
     * retry.
     */
    ConnectionContext(TopicConnectionFactory tcf, boolean hasGuaranteedChannels, boolean hasBestEffortChannels,
        String pClientID) throws SmaException, SmaPermanentException {

      sessions = new ArrayList<TopicSession>();
      try {
        // Credentials are used only when both the username and the password are set; if only one
        // of them is set, the connection is made without credentials.
        connection =
            username != null && password != null ? tcf.createTopicConnection(username, password) : tcf
                .createTopicConnection();

        try {
          if (pClientID != null) {
            connection.setClientID(pClientID);
          }
          // Registers the binding itself, so a provider-reported connection failure reaches
          // onException and from there onFail.
          connection.setExceptionListener(JmsMessageBusBinding.this);

          // doOpen already clamps the value to 1 or more; this check covers the case where a
          // context is built with the field still unset or non-positive.
          if (sessionsPerConnection <= 0) {
            throw new IllegalArgumentException("sessionsPerConnection parameter must be greater than or equal to 1!");
          }

          TopicSession session;
          for (int i = 0; i < sessionsPerConnection; i++) {

            // Outbound sessions are non-transacted and use the best-effort acknowledgement mode,
            // which is AUTO_ACKNOWLEDGE unless a subclass overrides getAcknowledgementMode.
            session =
                connection.createTopicSession(false, getAcknowledgementMode(MessageChannel.Qos.BestEffort));
            sessions.add(session);
          }

          // Best-effort inbound traffic gets a session of its own, outside the outbound pool, since
          // its delivery thread must not share a session with publishing threads.
          inSession =
              connection.createTopicSession(false, getAcknowledgementMode(MessageChannel.Qos.BestEffort));

          // The guaranteed inbound session exists only when a subclass enables guaranteed QoS and
          // the descriptor has at least one guaranteed channel; otherwise it stays null, and
          // subscribeGuaranteed must not be reached.
          if (supportsGuaranteedQos() && hasGuaranteedChannels) {
            inGuarSession =
                connection.createTopicSession(false, getAcknowledgementMode(MessageChannel.Qos.Guaranteed));
          } else {
            inGuarSession = null;
          }

          TopicPublisher publisher;
          // Each publisher is created without a destination, so send supplies the topic on every
          // publish. NON_PERSISTENT is the default, used by best-effort sends.
          for (TopicSession s : sessions) {
            publisher = s.createPublisher(null);
            publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            publishers.put(s, publisher);
          }
        } catch (Throwable t) {
          // Cleanup failures are only logged, so the original exception is the one that
          // propagates.
          try {
            closeInternal();
          } catch (Throwable t2) {
            tracer.log("Error closing partially established connection " + t2.toString(), Tracer.Level.WARNING);
          }
          throw t;
        }
      } catch (SmaPermanentException smae) {
        throw smae;
      } catch (JMSSecurityException jmse) {
        throw new SmaPermanentException(jmse);
      } catch (InvalidClientIDException e) {
        throw new SmaException(e);
      } catch (Exception jmse) {
        throw new SmaException(jmse);
      } catch (Throwable t) {
        throw new SmaPermanentException(t);
      }
    }

    /**
     * Stops delivery before closing the sessions. The finally block closes the connection even if
     * a session close throws, so the socket is released on partial failure.
     */
    private final void closeInternal() throws JMSException {
      try {
        // Stop connection
        connection.stop();

        // Close sessions
        for (Session s : sessions) {
          s.close();
        }

        // Close out best-effort inbound session
        if (inSession != null) {
          inSession.close();
        }

        // Close out guaranteed session
        if (inGuarSession != null) {
          inGuarSession.close();
        }

      } finally {
        // Close connection
        connection.close();
      }
    }

    /**
     * Form of closeInternal that does not throw, used by doClose; a failure is logged as a warning
     * and the remaining contexts still get closed.
     */
    final void close() {
      try {
        closeInternal();
      } catch (JMSException jmse) {
        tracer.log(tracePrefix + "Failed to close JMS connection [ " + jmse.toString() + "]", Tracer.Level.WARNING);
      }
    }
  }

  /**
   * The base class receives null as its first argument, and the connections are not made here but
   * in doOpen.
   */
  protected JmsMessageBusBinding(String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler)
      throws SmaException {
    super(null, userName, descriptor, eventHandler);
  }

  /**
   * Two paths. With JNDI, all four JNDI properties must be present, and the address is used as the
   * provider URL for the initial context lookup. Without JNDI, a provider factory class is loaded
   * by name and built with the address. A missing property or a null lookup is permanent, so
   * doOpen does not retry it.
   */
  protected TopicConnectionFactory createTopicConnectionFactory(String address, Properties providerConfig)
      throws Exception {
    TopicConnectionFactory tcf;
    if (jndi) {
      // Validate JNDI configuration
      if (jndiContextFactory == null) {
        throw new SmaPermanentException("Invalid provider configuration [missing 'jndi_contextfactory' property]");
      }
      if (jndiPrincipal == null) {
        throw new SmaPermanentException("Invalid provider configuration [missing 'jndi_principal' property]");
      }
      if (jndiCredentials == null) {
        throw new SmaPermanentException("Invalid provider configuration [missing 'jndi_credentials' property]");
      }
      if (jndiTopicConnectionFactory == null) {
        throw new SmaPermanentException("Invalid provider configuration [missing 'jndi_connectionfactory' property]");
      }

      // Connect via JNDI
      Properties props = new Properties();

      props.put(Context.INITIAL_CONTEXT_FACTORY, jndiContextFactory);
      props.put(Context.PROVIDER_URL, address);
      props.put(Context.SECURITY_PRINCIPAL, jndiPrincipal);
      props.put(Context.SECURITY_CREDENTIALS, jndiCredentials);

      Context jndiContext = new InitialContext(props);
      if (tracer.debug) {
        tracer.log("...using JNDI (Context= " + jndiContext.toString() + ")...", Tracer.Level.DEBUG);
      }

      // Get connection factory by name from jndi context
      tcf = (TopicConnectionFactory) jndiContext.lookup(jndiTopicConnectionFactory);

      if (tcf == null) {
        throw new SmaPermanentException("Connection factory '" + jndiTopicConnectionFactory + "' not found!");
      }
    } else {
      // Connect Directly
      Class<?> tcfClass = Class.forName("com.tibco.tibjms.TibjmsTopicConnectionFactory");
      // Reflection keeps the provider classes out of the compile-time dependencies; a missing
      // class surfaces as ClassNotFoundException, which doOpen wraps as permanent.
      Constructor<?> constructor = null;

      constructor = tcfClass.getConstructor(String.class);
      tcf = (TopicConnectionFactory) constructor.newInstance(address);
    }
    return tcf;
  }

  /**
   * Returns the outbound session bound to the calling thread, binding one on first use. Because
   * several threads can share a session, every caller that publishes must lock the returned
   * session, as send does.
   */
  private final TopicSession getOutSession() {
    Thread current = Thread.currentThread();
    TopicSession session = threadSessions.get(current);

    if (session == null) {
      // Get assign connection for current thread using round robin
      final int assignedConnectionIndex = nextThreadConnection++ % connections.size();
      ConnectionContext connection = connections.get(assignedConnectionIndex);

      // Get assign session for current thread using round robin
      final int assignedSessionIndex = connection.nextThreadSession++ % connection.sessions.size();

      threadSessions.put(current, session = connection.sessions.get(assignedSessionIndex));
      if (tracer.debug) {
        tracer
            .log(tracePrefix + "Assigned session #" + assignedSessionIndex + " in connection #"
                + assignedConnectionIndex + " to thread '" + current + " for outbound traffic.", Tracer.Level.DEBUG);
      }
    }

    return session;
  }

  /**
   * Flushing has nothing to wait for in this binding, so each flush mode's context is marked as
   * done at once. A null context is accepted and the result is always true; an unknown mode throws
   * IllegalStateException.
   */
  final boolean markAsComplete(MessageBusBinding.FlushContext flushContext) {
    if (flushContext != null) {
      switch (flushContext.flushMode) {
      case SYNC_BLOCKING: {
        MessageBusBinding.SynchronousBlockingFlushContext syncBlockingFlushContext =
            (MessageBusBinding.SynchronousBlockingFlushContext) flushContext;
        syncBlockingFlushContext.complete = true;
        break;
      }
      case SYNC_NON_BLOCKING: {
        MessageBusBinding.SynchronousNonBlockingFlushContext syncNonBlockingFlushContext =
            (MessageBusBinding.SynchronousNonBlockingFlushContext) flushContext;
        syncNonBlockingFlushContext.complete = true;
        break;
      }
      case ASYNC: {
        // The async context is reported as finished synchronously, with no status to deliver
        // later.
        MessageBusBinding.AsynchronousFlushContext asyncFlushContext = (MessageBusBinding.AsynchronousFlushContext) flushContext;
        asyncFlushContext.inProgress = false;
        asyncFlushContext.syncComplete = true;
        asyncFlushContext.status = null;
        break;
      }
      default:
        throw new IllegalStateException("unsupported flush mode '" + flushContext.flushMode + "'");
      }
    }

    return true;
  }

  /**
   * Returns the topic or queue name, the destination's toString for other destination types, or
   * null when there is no destination or the provider throws; it is used for fault reporting, so
   * it must not throw.
   */
  final String extractDestinationName(Message message) {
    String destination = null;
    try {
      final Destination d = message.getJMSDestination();

      if (d != null) {
        if (d instanceof Topic) {
          destination = ((Topic) d).getTopicName();
        } else if (d instanceof Queue) {
          destination = ((Queue) d).getQueueName();
        } else {
          destination = d.toString();
        }
      }

    } catch (JMSException jmse) {
      if (tracer.debug) {
        tracer.log(tracePrefix + "Could not get destination from message: " + jmse.toString(), Tracer.Level.DEBUG);
      }
    }

    return destination;
  }

  /**
   * Routes a decoded message to the channel named in its metadata, looked up by raw name and id.
   * That channel can differ from ackChannel, the subscriber's channel, which still owns
   * acknowledgement.
   */
  final void onMessage(Message message, JmsMessageChannel ackChannel, MessageMetadata metadata, long originTs,
      long preWireTs, long postWireTs) {

    JmsMessageChannel channel =
        (JmsMessageChannel) findMessageChannelForInboundMessageDispatch(
            metadata.getMessageChannelNameAsRaw(),
            metadata.getMessageChannelId());

    if (channel != null) {
      if (tracer.debug) {
        tracer.log(tracePrefix + "Dispatching message sent on channel '" + metadata.getMessageChannelName()
            + "' via channel '" + channel.getName() + "'.", Tracer.Level.DEBUG);
      }
      channel.onMessage(message, ackChannel, metadata, originTs, preWireTs, postWireTs);
    } else {
      if (tracer.debug) {
        tracer.log(tracePrefix + "Channel (name=" + metadata.getMessageChannelName() + ", id="
            + metadata.getMessageChannelId() + ") not found (or not joined) for inbound message.", Tracer.Level.DEBUG);
      }
      // Throwing here sends the message into the caller's catch block, so an unmatched channel is
      // reported as an inbound handling fault instead of being dropped silently.
      throw new RuntimeException(tracePrefix + "Channel (name=" + metadata.getMessageChannelName() + ", id="
          + metadata.getMessageChannelId() + ") not found (or not joined) for inbound message.");
    }
  }

  /**
   * Entry point from a subscriber's listener. It decodes the SMA properties written by send into
   * MessageMetadata and dispatches it. Any exception, including a missing metadata flag, an
   * unknown version or no target channel, is turned into an inbound handling fault carrying
   * whatever id, destination, metadata and payload could still be recovered.
   */
  final void onMessage(JmsMessageChannel channel, Message message) {
    MessageMetadata metadata = null;

    try {
      // Taken before any decoding, so the post-wire time leaves out this method's own work; it is
      // 0 when latency capture is off.
      final long postWireTs = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0;

      // Dispatch to listeners
      MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.r,
          MessageWaypointListener.MessagingDirection.Inbound, message);

      if (tracer.debug) {
        tracer.log(tracePrefix + "Received a message on topic '" + message.getJMSDestination() + "'", Tracer.Level.DEBUG);
      }

      // Process inbound metadata
      boolean isMetadataPresent = message.getBooleanProperty(JmsBindingProperties.SMA_METADATA_PRESENT_JMSPROP);

      // Messages not published by send lack the flag, and the flag's default of false rejects them
      // here.
      if (!isMetadataPresent) {
        throw new SmaException(tracePrefix + "Inbound message is corrupt [no SMA metadata in message]");
      }

      // Determine metadata version (messages without a version are version 1)
      final byte version =
          message.getStringProperty(JmsBindingProperties.SMA_METADATA_VERSION_JMSPROP) != null ? message
              .getByteProperty(JmsBindingProperties.SMA_METADATA_VERSION_JMSPROP) : (byte) 1;

      // Extract core metadata
      final byte encodingType = message.getByteProperty(JmsBindingProperties.SMA_METADATA_ENCODING_JMSPROP);
      final short vfid = message.getShortProperty(JmsBindingProperties.SMA_METADATA_VFID_JMSPROP);
      // The view type property is read only for version 2 and later; send always writes it, but
      // version 1 metadata has no field for it.
      final short vtype = version > 1 ? message.getShortProperty(JmsBindingProperties.SMA_METADATA_VTYPE_JMSPROP) : 0;
      final int sender = message.getIntProperty(JmsBindingProperties.SMA_METADATA_SENDER_JMSPROP);
      final int flow = message.getIntProperty(JmsBindingProperties.SMA_METADATA_FLOW_JMSPROP);
      final long sno = message.getLongProperty(JmsBindingProperties.SMA_METADATA_SNO_JMSPROP);
      final short channelId = message.getShortProperty(JmsBindingProperties.SMA_METADATA_CHID_JMSPROP);
      final String channelName = message.getStringProperty(JmsBindingProperties.SMA_METADATA_CHNAME_JMSPROP);
      // The timestamps are optional properties; send writes the origin time only when it is
      // positive, so an absent property reads as 0.
      long originTs =
          message.propertyExists(JmsBindingProperties.SMA_METADATA_ORIGIN_TS_JMSPROP) ? message
              .getLongProperty(JmsBindingProperties.SMA_METADATA_ORIGIN_TS_JMSPROP) : 0;
      long prewireTs =
          message.propertyExists(JmsBindingProperties.SMA_METADATA_PREWIRE_TS_JMSPROP) ? message
              .getLongProperty(JmsBindingProperties.SMA_METADATA_PREWIRE_TS_JMSPROP) : 0;

      XString rawChannelName = channelName == null ? null : XString.create(channelName);

      // Construct metadata
      metadata = MessageMetadataFactory.getInstance().createMessageMetadata();
      // Versions 1 and 2 differ only in whether vtype is passed; any other version fails with
      // SmaException and becomes a handling fault.
      switch (version) {
      case 1:
        metadata.serializeV1(encodingType, vfid, sender, flow, sno, channelId, rawChannelName);
        onMessage(message, channel, metadata, originTs, prewireTs, postWireTs);
        break;
      case 2:
        metadata.serializeV2(encodingType, vfid, vtype, sender, flow, sno, channelId, rawChannelName);
        onMessage(message, channel, metadata, originTs, prewireTs, postWireTs);
        break;
      default:
        throw new SmaException(tracePrefix + "Unsupported metadata version '" + version + "'");
      }
    } catch (Exception e) {
      // Get message ID from message for tracking
      String messageId = null;
      // Each recovery step has its own try, so one failure while collecting fault details does not
      // stop the others.
      try {
        messageId = message.getJMSMessageID();
      } catch (JMSException jmse) {
        tracer.log(tracePrefix + "Could not get message id from message with inbound handling fault: " + jmse.toString(), Tracer.Level.WARNING);
      }
      
      // Get destination from message for error dispatching
      String destination = extractDestinationName(message);
      
      // Extract payload (if any)
      byte[] serializedPayload = null;
      try {
        // reset() rewinds the body to its start, since the body may already have been partly read;
        // a zero-length body leaves the payload null.
        if (message instanceof BytesMessage) {
          BytesMessage bytesMessage = (BytesMessage) message;
          if (bytesMessage.getBodyLength() > 0) {
            serializedPayload = new byte[(int)bytesMessage.getBodyLength()];
            bytesMessage.reset();
            bytesMessage.readBytes(serializedPayload, serializedPayload.length);
          }
        } else if (message instanceof TextMessage) {
          // Text bodies are encoded as UTF-8; a null text leaves the payload null.
          String text = ((TextMessage) message).getText();
          if (text != null) {
            serializedPayload = text.getBytes("utf-8");
          }
        }
      } catch (Exception jmse) {
        tracer.log(tracePrefix + "Error extracting serialized payload from message with inbound handling fault: " + jmse.toString(), Tracer.Level.WARNING);
      }
            
      // Dispatch as an inbound message handling fault
      this.onInboundMessageHandlingFault(
          messageId,
          destination, 
          metadata, 
          message,
          null,
          serializedPayload,
          channel.getQos() == MessageChannel.Qos.Guaranteed ? createAcknowledger(channel, message) : null,
          e);
    }
  }

  /**
   * Removing the entry first makes a repeated call for the same channel and topic a no-op.
   * Provider errors are wrapped in SmaException.
   */
  final void unsubscribe(JmsMessageChannel pChannel, String pTopic) throws SmaException {
    try {
      if (tracer.debug) {
        tracer.log("Unsubscribing from topic '" + pTopic + "' [channel=" + pChannel.getName() + "]", Tracer.Level.DEBUG);
      }

      // Removing first makes a second unsubscribe for the channel and topic a no-op. The listener
      // is cleared before close to stop dispatch.
      TopicSubscriber subscriber = subscribers.remove(pChannel.getName() + ":" + pTopic);
      if (subscriber != null)
      {
        subscriber.setMessageListener(null);
        subscriber.close();
      }
    } catch (JMSException e) {
      throw new SmaException(e);
    }
  }

  /**
   * Messages are created on the calling thread's outbound session, the same one send later
   * publishes on from that thread.
   */
  final BytesMessage createBytesMessage() throws JMSException {
    return this.getOutSession().createBytesMessage();
  }

  final TextMessage createTextMessage() throws JMSException {
    return this.getOutSession().createTextMessage();
  }

  /**
   * A new acknowledger per message, bound to the given channel, whose acknowledgeMessage does the
   * real acknowledgement.
   */
  final JmsAcknowledger createAcknowledger(JmsMessageChannel pChannel, Message pJmsMessage) {
    return new JmsAcknowledger(pChannel, pJmsMessage);
  }

  /**
   * Writes the metadata as JMS properties, the same ones onMessage reads back. It then publishes
   * on the thread's session with delivery mode chosen by QoS, fires the waypoint listeners before
   * and after publishing, and records latency when capture is on.
   */
  final void send(JmsMessageChannel sender, MessageView view, Message message, MessageMetadata metadata, String topic,
      com.prilavia.sma.MessageChannel.Qos qos, long originTs, int flags) throws SmaException {
    try {
      // Mark message as having metadata & add in SMA specific meta data
      message.setBooleanProperty(JmsBindingProperties.SMA_METADATA_PRESENT_JMSPROP, true);
      // The version is written so that onMessage selects serializeV1 or serializeV2 to match.
      message.setByteProperty(JmsBindingProperties.SMA_METADATA_VERSION_JMSPROP, (byte) metadata.getVersion());
      message.setByteProperty(JmsBindingProperties.SMA_METADATA_ENCODING_JMSPROP, metadata.getMessageEncodingType());
      message.setShortProperty(JmsBindingProperties.SMA_METADATA_VFID_JMSPROP, metadata.getMessageViewFactory());
      message.setShortProperty(JmsBindingProperties.SMA_METADATA_VTYPE_JMSPROP, metadata.getMessageViewType());
      message.setIntProperty(JmsBindingProperties.SMA_METADATA_SENDER_JMSPROP, metadata.getMessageSender());
      message.setIntProperty(JmsBindingProperties.SMA_METADATA_FLOW_JMSPROP, metadata.getMessageFlow());
      message.setLongProperty(JmsBindingProperties.SMA_METADATA_SNO_JMSPROP, metadata.getMessageSno());
      message.setShortProperty(JmsBindingProperties.SMA_METADATA_CHID_JMSPROP, metadata.getMessageChannelId());
      message.setStringProperty(JmsBindingProperties.SMA_METADATA_CHNAME_JMSPROP, metadata.getMessageChannelName());
      if (originTs > 0) {
        message.setLongProperty(JmsBindingProperties.SMA_METADATA_ORIGIN_TS_JMSPROP, originTs);
      }

      // Dispatch to listeners
      MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.w1,
          MessageWaypointListener.MessagingDirection.Outbound, message);

      // Get session assigned to current thread and publish message
      final TopicSession session = this.getOutSession();

      // The lock is needed because getOutSession can bind one session to several threads, and JMS
      // sessions are single-threaded.
      synchronized (session) {
        TopicPublisher publisher = publishers.get(session);
        // A Topic object is created for each send from the name; the publisher has no destination
        // of its own.
        Topic topicName = session.createTopic(topic);

        // The pre-wire time is taken inside the lock, right before publish, so time spent waiting
        // for the session is not counted as wire time.
        if (MessageLatencyManager.captureMsgLatencyStats && view != null) {
          long now = UtlTime.now();
          view.setPreWireTs(now);
          message.setLongProperty(JmsBindingProperties.SMA_METADATA_PREWIRE_TS_JMSPROP, now);
        }

        // Best effort uses the publisher default of NON_PERSISTENT; any other QoS publishes
        // PERSISTENT, with priority 0 and the default time to live.
        if (qos == MessageChannel.Qos.BestEffort) {
          publisher.publish(topicName, message);
        } else {
          publisher.publish(topicName, message, DeliveryMode.PERSISTENT, 0, Message.DEFAULT_TIME_TO_LIVE);
        }

        if (MessageLatencyManager.captureMsgLatencyStats && view != null) {
          view.setPostWireSendTs(UtlTime.now());
        }
      }

      // Update message latency stats
      if (MessageLatencyManager.captureMsgLatencyStats && latencyManager != null) {
        // Runs after the lock is released, so updating the statistics does not hold up other
        // threads on this session.
        latencyManager.update(view, MessageLatencyManager.MessagingDirection.Outbound);
      }

      // Dispatch to listeners
      MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.w2,
          MessageWaypointListener.MessagingDirection.Outbound, message);

    } catch (JMSException jmse) {
      throw new SmaException(jmse);
    }
  }

  /**
   * Closes the connections before reporting failure, so nothing keeps delivering on a binding that
   * is already marked failed.
   */
  final void onBindingFail(Exception cause) {
    doClose();
    onFail(cause);
  }

  /**
   * Only closes the channel's durable subscribers and does not unsubscribe them, so their durable
   * subscriptions stay registered with the provider. Close errors are logged and the loop goes on
   * with the rest.
   */
  protected void onChannelClose(JmsMessageChannel channel) throws SmaException {
    // check if there are any guaranteed subscriptions opened on this channel
    if (supportsGuaranteedQos()) {
      // Removing the list up front means a second close of the same channel finds nothing and
      // returns.
      List<DurableSubscriptionInfo> subs = openDurableSubs.remove(channel);
      if (subs == null || subs.isEmpty()) { return; }

      // close each durable subscriber
      for (int i = 0; i < subs.size(); ++i) {
        DurableSubscriptionInfo info = subs.get(i);
        try {
          info.subscriber.close();
        } catch (JMSException jmse) {
          tracer.log(tracePrefix + "Error closing durable subscriber [" + info + "]: " + jmse.toString(),
              Tracer.Level.WARNING);
        }
      }
    }
  }

  /**
   * Creates a non-durable subscriber with the channel as listener and records it under the channel
   * and topic key, which unsubscribe later removes.
   */
  protected void subscribe(JmsMessageChannel pChannel, String pTopic) throws SmaException {
    try {
      if (tracer.debug) {
        tracer.log("Subscribing to topic '" + pTopic + "' [channel=" + pChannel.getName() + "]", Tracer.Level.DEBUG);
      }

      // Best-effort inbound traffic arrives only on connection 0's inbound session.
      Topic topicName = connections.get(0).inSession.createTopic(pTopic);
      TopicSubscriber subscriber = connections.get(0).inSession.createSubscriber(topicName);
      // The entry is stored before the listener is set, so it is already present by the time the
      // first delivery arrives.
      subscribers.put(pChannel.getName() + ":" + pTopic, subscriber);
      subscriber.setMessageListener(pChannel);

    } catch (JMSException e) {
      throw new SmaException(e);
    }
  }

  /**
   * Creates a durable subscriber on connection 0's guaranteed session under a name built from the
   * user, channel and topic, and records it both in subscribers and in openDurableSubs. It throws
   * UnsupportedOperationException unless a subclass enables guaranteed QoS.
   */
  protected final void subscribeGuaranteed(JmsMessageChannel pChannel, String pTopic)
      throws SmaException {
    if (supportsGuaranteedQos()) {
      try {
        final String durableSubscriptionName = durableSubscriptionName(pChannel, pTopic);
        if (tracer.debug) {
          tracer.log("Subscribing to guaranteed (durable) topic '" + pTopic + "', subscription: '"
              + durableSubscriptionName + "' [channel=" + pChannel.getName() + "]", Tracer.Level.DEBUG);
        }
        Topic topicName = connections.get(0).inGuarSession.createTopic(pTopic);
        TopicSubscriber subscriber = connections.get(0).inGuarSession.createDurableSubscriber(topicName, durableSubscriptionName);
        subscribers.put(pChannel.getName() + ":" + pTopic, subscriber);
        
        // The list for a channel is created lazily on its first durable subscription.
        List<DurableSubscriptionInfo> dSubs = openDurableSubs.get(pChannel);
        if (dSubs == null) {
          dSubs = new ArrayList<DurableSubscriptionInfo>();
          openDurableSubs.put(pChannel, dSubs);
        }
        dSubs.add(new DurableSubscriptionInfo(durableSubscriptionName, pChannel.getName(), pTopic, subscriber));        
        subscriber.setMessageListener(pChannel);
        
      } catch (JMSException jmse) {
        tracer.log(tracePrefix + "Failed to subscribe (durable) to '" + pTopic + "' [ " + jmse.toString() + "]",
            Tracer.Level.SEVERE);

        throw new SmaException(jmse);
      }
    } else {
      throw new UnsupportedOperationException("guaranteed QOS is not supported");
    }
  }

  /**
   * Closes the subscriber and then removes the durable subscription from the provider. The order
   * is required because JMS refuses to unsubscribe a name that still has an active subscriber. If
   * no subscriber was recorded for the key, nothing is done.
   */
  protected final void unsubscribeGuaranteed(JmsMessageChannel pChannel, String pTopic)
      throws SmaException {
    if (supportsGuaranteedQos()) {
      try {
        final String durableSubscriptionName = durableSubscriptionName(pChannel, pTopic);
        if (tracer.debug) {
          tracer.log("Closing durable durable topic '" + pTopic + "', subscription: '"
              + durableSubscriptionName + "' [channel=" + pChannel.getName() + "]", Tracer.Level.DEBUG);
        }
        
        // Close subscriber
        TopicSubscriber subscriber = subscribers.remove(pChannel.getName() + ":" + pTopic);
        if (subscriber != null) {
          subscriber.close();
          
          // The entry is matched by subscriber identity, and only the first match is removed.
          List<DurableSubscriptionInfo> dSubs = openDurableSubs.get(pChannel);
          for (int i = 0; i < dSubs.size(); ++i) {
            if (dSubs.get(i).subscriber == subscriber) {
              dSubs.remove(i);
              break;
            }
          }
          
          // Unsubscribe
          if (tracer.debug) {
            tracer.log("Unsubscribing (durable) topic '" + pTopic + "', subscription: '" + durableSubscriptionName + "' [channel=" + pChannel.getName() + "]", Tracer.Level.DEBUG);
          }                 
          // The name is built again from the same inputs, so it equals the name used when
          // subscribing.
          connections.get(0).inGuarSession.unsubscribe(durableSubscriptionName(pChannel, pTopic));
        }
        
      } catch (JMSException jmse) {
        tracer.log(tracePrefix + "Failed to unsubsubscribe (durable) from '" + pTopic + "' [ " + jmse.toString() + "]",
            Tracer.Level.SEVERE);

        throw new SmaException(jmse);
      }      
    } else {
      throw new UnsupportedOperationException("guaranteed QOS is not supported");
    }
  }

  /**
   * Builds "<user>-<channel>-<topic hash>"; for example user "u", channel "c" and topic "t" give
   * "u-c-116". Distinct topics with equal hash codes would map to the same name.
   */
  private final String durableSubscriptionName(JmsMessageChannel pChannel, String pTopic) {
    return getUserName() + "-" + pChannel.getName() + "-" + pTopic.hashCode();
  }

  /**
   * Hooks that allow jms binding subclasses to implement guaranteed QOS.
   */

  protected boolean supportsGuaranteedQos() {
    // Returns false by default, which disables the guaranteed inbound session, durable subscribing
    // and the flushing of acknowledgements on close; subclasses override it to enable them.
    return false;
  }

  /**
   * Maps QoS to a JMS delivery mode; a Qos value other than the two listed falls through to
   * NON_PERSISTENT.
   */
  protected int getDeliveryMode(MessageChannel.Qos qos) {
    switch (qos) {
    case BestEffort:
      return DeliveryMode.NON_PERSISTENT;
    case Guaranteed:
      return DeliveryMode.PERSISTENT;
    }

    return DeliveryMode.NON_PERSISTENT;
  }

  /**
   * Guaranteed sessions use CLIENT_ACKNOWLEDGE, so messages are acknowledged only through
   * JmsAcknowledger, while best-effort sessions acknowledge automatically.
   */
  protected int getAcknowledgementMode(MessageChannel.Qos qos) {
    switch (qos) {
    case BestEffort:
      return Session.AUTO_ACKNOWLEDGE;
    case Guaranteed:
      return Session.CLIENT_ACKNOWLEDGE;
    }

    return Session.AUTO_ACKNOWLEDGE;
  }

  /**
   * Resets all shared maps, reads the configuration, creates the factory once and opens
   * connectionPoolSize contexts, retrying each one independently. Permanent failures and exhausted
   * retries close the contexts already opened before the exception is thrown.
   */
  @Override
  protected final void doOpen() throws SmaException {
    connections = new ArrayList<ConnectionContext>();
    threadSessions = new ConcurrentHashMap<Thread, TopicSession>();
    subscribers = new ConcurrentHashMap<String, TopicSubscriber>();
    publishers = new ConcurrentHashMap<TopicSession, TopicPublisher>();

    final Properties providerConfig = descriptor.getProviderConfig();

    if (tracer.debug) {
      tracer.log(tracePrefix + "Opening binding (props=" + providerConfig + ")...", Tracer.Level.DEBUG);
    }

    // The clamps keep the pool at 1 or more connections and the retry count at 0 or more.
    connectionPoolSize = Math.max(1, UtlProps.getValue(providerConfig, JmsBindingProperties.CONNECTION_POOL_SIZE_PROPNAME,
        JmsBindingProperties.CONNECTION_POOL_SIZE_DEFAULT));
    connectionOpenRetries = Math.max(0, UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_CONNECTION_OPEN_RETRY_COUNT,
        JmsBindingProperties.PROP_CONNECTION_OPEN_RETRY_COUNT_DEFAULT));
    // The interval is given in seconds and converted to milliseconds, with a floor of 250 ms; for
    // example, 0.1 s (100 ms) becomes 250 ms.
    connectionOpenRetryIntervalMillis =
        (long) Math.max(250, UtlUnit.parseDuration(UtlProps.getValue(providerConfig,
            JmsBindingProperties.PROP_CONNECTION_OPEN_RETRY_INTERVAL,
            JmsBindingProperties.PROP_CONNECTION_OPEN_RETRY_INTERVAL_DEFAULT), TimeUnit.SECONDS, TimeUnit.MILLISECONDS));

    sessionsPerConnection = Math.max(1, UtlProps.getValue(providerConfig, JmsBindingProperties.SESSIONS_PER_CONNECTION_PROPNAME, 1));
    username = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_USERNAME, null);
    password = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_PASSWORD, null);
    jndi = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_JNDI, JmsBindingProperties.PROP_JNDI_DEFAULT);
    setClientID = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_SET_CLIENT_ID, JmsBindingProperties.PROP_SET_CLIENT_ID_DEFAULT);
    // An explicit client ID takes priority. Otherwise the legacy flag chooses between
    // "<user>-<name>" and "X-SMA-<name>-<user>". Without setClientID, connections get no client
    // ID.
    if (setClientID) {
      clientID =
          UtlProps.getValue(
              providerConfig,
              JmsBindingProperties.PROP_CLIENT_ID,
              UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_USE_LEGACY_CLIENT_ID,
                  JmsBindingProperties.PROP_USE_LEGACY_CLIENT_ID_DEFAULT) ? super.getUserName() + "-"
                  + super.getName() : "X-SMA-" + super.getName() + "-" + super.getUserName());
    }

    if (jndi) {
      jndiContextFactory = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_JNDI_CONTEXT_FACTORY, null);
      jndiPrincipal = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_JNDI_PRINCIPAL, null);
      jndiCredentials = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_JNDI_CREDENTIALS, null);
      jndiTopicConnectionFactory = UtlProps.getValue(providerConfig, JmsBindingProperties.PROP_JNDI_CONNECTIONFACTORY, null);
    }

    // find out if we have channels of both qos's
    boolean hasGuaranteedChannels = false;
    boolean hasBestEffortChannels = false;

    // The scan stops once both QoS kinds have been seen. For example, [Guaranteed, BestEffort,
    // ...] sets the guaranteed flag, continues, sets the best-effort flag and then breaks.
    for (MessageChannelDescriptor c : descriptor.getChannels()) {
      if (c.getChannelQos() == MessageChannel.Qos.Guaranteed) {
        hasGuaranteedChannels = true;
        if (!hasBestEffortChannels) {
          continue;
        }
      } else {
        hasBestEffortChannels = true;
        if (!hasGuaranteedChannels) {
          continue;
        }
      }
      break;
    }

    // Resolve provider address
    String address = UtlProps.getValue(providerConfig, "Address", null);
    // A missing address is permanent, so no connection attempt or retry is made.
    if (address == null) {
      throw new SmaPermanentException("Invalid provider configuration [missing 'Address' property]");
    } else {
      if (tracer.debug) {
        tracer.log(tracePrefix + "Connecting using '" + address + "' (username=" + username + ", password="
            + (password != null ? "*****" : null) + ", jndi=" + jndi + ", clientID=" + clientID + ")...", Tracer.Level.DEBUG);
      }
    }

    TopicConnectionFactory tcf = null;
    int sessionCount;
    try {
      tcf = createTopicConnectionFactory(address, providerConfig);
      sessionCount = 0;
    } catch (SmaPermanentException smae) {
      throw smae;
    } catch (Exception e) {
      throw new SmaPermanentException(e);
    }

    // Setup connection contexts
    for (int i = 0; i < connectionPoolSize; i++) {
      // Every pooled connection receives the same base client ID, with the suffix added below when
      // the pool has more than one connection.
      String connectionClientID = null;
      if (setClientID) {
        connectionClientID = clientID;
        // Pooled connections get a 1-based suffix to keep their client IDs distinct. For
        // example, "X-SMA-b-u" becomes "X-SMA-b-u-1" and "X-SMA-b-u-2" in a pool of 2, while a
        // single connection keeps "X-SMA-b-u".
        if (connectionPoolSize > 1) {
          connectionClientID += "-" + (i + 1);
        }
      }
      // The limit counts the first try plus the retries; for example, 2 retries give a limit of 3,
      // and attempt 3 failing closes everything and rethrows.
      final int connectionAttemptLimit = 1 + connectionOpenRetries;
      for (int c = 1; c <= connectionAttemptLimit + 1; c++) {
        try {
          final ConnectionContext connection =
              new ConnectionContext(tcf, hasGuaranteedChannels, hasBestEffortChannels,
                  connectionClientID);
          connections.add(connection);
          sessionCount += connection.sessions.size();

          // Success is logged only when an earlier attempt for this connection failed.
          if (c > 1) {
            tracer.log(tracePrefix + " connection attempt " + c + " of " + connectionAttemptLimit + " succeeded",
                Tracer.Level.INFO);
          }

          break;
        } catch (SmaPermanentException smae) {
          doClose();
          throw smae;
        } catch (SmaException smae) {
          if (c == connectionAttemptLimit) {
            tracer.log(tracePrefix + " connection attempt " + c + " of " + connectionAttemptLimit + " failed ["
                + smae.getMessage() + "]", Tracer.Level.WARNING);
            doClose();
            throw smae;
          } else {
            tracer.log(tracePrefix + " connection attempt " + c + " of " + connectionAttemptLimit + " failed ["
                + smae.getMessage() + "] will retry in " + connectionOpenRetryIntervalMillis + "ms...",
                Tracer.Level.WARNING);
            // The sleep happens before the next attempt. An interrupt closes the connections
            // opened so far, restores the thread's interrupt flag and fails with the last
            // SmaException as its cause.
            try {
              Thread.sleep(connectionOpenRetryIntervalMillis);
            } catch (InterruptedException e) {
              tracer.log(tracePrefix + " connection attempt " + (c + 1) + " of " + connectionAttemptLimit
                  + " interrupted.", Tracer.Level.WARNING);
              doClose();
              Thread.currentThread().interrupt();
              throw new SmaException(smae);
            }
          }
        }
      }
    }

    if (tracer.debug) {
      tracer.log(tracePrefix + connections.size() + " connections established.", Tracer.Level.DEBUG);
      tracer.log(tracePrefix + sessionCount + " sessions established.", Tracer.Level.DEBUG);
    }
  }

  /**
   * Each channel receives this binding, which its subscriber callbacks and sends call back into.
   */
  @Override
  protected MessageChannel doGetMessageChannel(MessageChannelDescriptor pChannelDescriptor) throws SmaException {
    if (tracer.debug) {
      tracer.log(tracePrefix + "Creating new channel '" + pChannelDescriptor.getName() + "'.", Tracer.Level.DEBUG);
    }

    return new JmsMessageChannel(pChannelDescriptor, this);
  }

  /**
   * Inbound delivery to the listeners begins only once a connection is started, so subscriptions
   * made after doOpen do not deliver before this call.
   */
  @Override
  protected final void doStart() throws SmaException {
    if (tracer.debug) {
      tracer.log(tracePrefix + "Starting binding...", Tracer.Level.DEBUG);
    }

    try {
      for (ConnectionContext connection : connections) {
        connection.connection.start();
      }
    } catch (JMSException jmse) {
      throw new SmaException(jmse);
    }
  }

  /**
   * No outbound buffering exists in this binding, so a flush completes immediately.
   */
  @Override
  protected void doFlush(MessageBusBinding.FlushContext flushContext) throws SmaException {
    markAsComplete(flushContext);
  }

  @Override
  protected final boolean doCanFail() {
    return true;
  }

  /**
   * Acknowledgements take effect without a flush; guaranteed acknowledgements that are still
   * pending are flushed only in doClose.
   */
  @Override
  protected boolean doAcksRequireFlush() {
    return false;
  }

  /**
   * Can be called after a partial doOpen; the null checks cover a list or maps that were never
   * created.
   */
  @Override
  protected final void doClose() {
    // If supporting guaranteed qos, flush any guaranteed acknowledgements
    if (supportsGuaranteedQos()) {
      try {
        // Stop flow to ensure ack collection is complete
        if (connections != null && connections.size() > 0) {
          // Stopping connection 0, which carries every durable subscriber, halts delivery so that
          // no new acknowledgements arrive while the pending ones are flushed.
          connections.get(0).connection.stop();
        }

        // Flush any pending acks
        if (subscribers != null) {
          for (TopicSubscriber sub : subscribers.values()) {
            // Only listeners that are JmsMessageChannel instances are flushed; this pass covers
            // best-effort subscribers as well as durable ones.
            MessageListener l = sub.getMessageListener();
            if (l != null && l instanceof JmsMessageChannel) {
              ((JmsMessageChannel) l).flushReceivedAcks();
            }
          }
        }
      } catch (JMSException jmse) {
        if (tracer.debug) {
          tracer.log("Unable to flush guaranteed acks on close: " + jmse.toString(), Tracer.Level.WARNING);
        }
      }
    }

    // Disconnect
    if (connections != null) {
      // Each context closes on its own, so one failure does not stop the others from closing.
      for (ConnectionContext c : connections) {
        c.close();
      }
    }
  }

  /**
   * Called by the provider for any pooled connection; the failure is logged and passed to onFail
   * without closing anything here.
   */
  @Override
  public void onException(JMSException cause) {
    tracer.log(tracePrefix + "Connection has failed [" + cause.toString() + "]", Tracer.Level.WARNING);
    onFail(cause);
  }
}
