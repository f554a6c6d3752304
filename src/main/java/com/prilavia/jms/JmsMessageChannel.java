/*
 * Bridges SMA message channels onto JMS destinations. On send, doSend writes V2 metadata, wraps
 * the serialized payload in a JMS BytesMessage or TextMessage, derives a destination from the
 * channel name and message key, and hands everything to the binding. On receipt, the JMS listener
 * callback passes the raw message to the binding, and the package-private onMessage overload
 * decodes the body, builds the key and transport headers, and dispatches to the base channel.
 * Guaranteed channels share a pair of acknowledgement lists between acknowledgeMessage, which
 * fills the active list, and flushReceivedAcks, which swaps lists and acknowledges the filled one.
 * doJoin records its filters so that doLeave can later unsubscribe exactly the same destinations.
 */
package com.prilavia.jms;

import com.prilavia.lang.XString;
import com.prilavia.rog.impl.RogNode;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBinding.FlushContext;
import com.prilavia.sma.MessageChannel.Qos;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelBase;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class JmsMessageChannel extends MessageChannelBase implements MessageListener {
	private final JmsMessageBusBinding binding;
	/**
	 * Remembered by doJoin so that doLeave unsubscribes from the same destinations; null or empty
	 * means only the channel topic was subscribed.
	 */
	private String[] filters;
	/**
	 * Selects which of the two ack lists currently receives messages; flushReceivedAcks toggles it
	 * between 0 and 1 under the ackQueue lock.
	 */
	private int ackQueueIndex = 0;
	/**
	 * Allocated only for Guaranteed channels; acknowledgeMessage and flushReceivedAcks both lock
	 * on this array.
	 */
	private final ArrayList<Message>[] ackQueue;

	/**
	 * Creates a message channel for the given message bus binding
	 * @param descriptor - the channel descriptor
	 * @param binding - the bus binding
	 * @throws SmaException
	 */
	@SuppressWarnings("unchecked")
	protected JmsMessageChannel(final MessageChannelDescriptor descriptor, final JmsMessageBusBinding binding) throws SmaException {
		super(null, descriptor, binding);
		this.binding = binding;
		// Two lists let new acknowledgements queue into one list while the other is being
		// acknowledged outside the lock.
		if (descriptor.getChannelQos() == Qos.Guaranteed) {
			ackQueue = new ArrayList[2];
			ackQueue[0] = new ArrayList<Message>();
			ackQueue[1] = new ArrayList<Message>();
		} else {
			ackQueue = null;
		}
	}

	@SuppressWarnings("resource")
	private final void subscribe(final String filter, boolean topicStartsWithChannel) throws SmaException {
		// With channel "orders", a filter "us" gives "orders/us" when the binding prefixes topics
		// with the channel and "us" when it does not, and a null filter gives "orders"; the result
		// then passes through normalizeDestination.
		final String destination = normalizeDestination(filter == null ? getName() : topicStartsWithChannel ? getName() + "/" + filter : filter);
			
		// Channel QoS chooses between the binding's guaranteed and best-effort subscription paths.
		if (descriptor.getChannelQos() == Qos.Guaranteed) {
			if (this.tracer.debug) this.tracer.log(tracePrefix + "Subscribing to (guaranteed) topic '" + destination + "'...", Level.DEBUG);
			this.binding.subscribeGuaranteed(this, destination);
		} else {
			if (this.tracer.debug) this.tracer.log(tracePrefix + "Subscribing to (best effort) topic '" + destination + "'...", Level.DEBUG);
			this.binding.subscribe(this, destination);
		}

	}

	@SuppressWarnings("resource")
	private final void unsubscribe(final String filter, boolean topicStartsWithChannel) throws SmaException {
		// Builds the destination exactly as subscribe does, so a leave targets the same
		// destination the join created.
		final String destination = normalizeDestination(filter == null ? getName() : topicStartsWithChannel ? getName() + "/" + filter : filter);

		if (descriptor.getChannelQos() == Qos.Guaranteed) {
			if (this.tracer.debug) this.tracer.log(tracePrefix + "Unsubscribing from (guaranteed) topic '" + destination + "'...", Level.DEBUG);
			this.binding.unsubscribeGuaranteed(this, destination);
		} else {
			if (this.tracer.debug) this.tracer.log(tracePrefix + "Unsubscribing from (best effort) topic '" + destination + "'...", Level.DEBUG);
			this.binding.unsubscribe(this, destination);
		}

	}

	/**
	 * Decodes and dispatches one received JMS message; ackChannel may be null, and an acknowledger
	 * is created only when it is a Guaranteed channel.
	 */
	@SuppressWarnings({ "resource" })
	final void onMessage(final Message message, final JmsMessageChannel ackChannel, final MessageMetadata metadata, final long originTs, final long preWireTs, final long postWireTs) {
		if (this.tracer.debug)
			this.tracer.log(tracePrefix + "Received from binding. Payload is " + message + ". Metadata is " + metadata, Level.DEBUG);

		// Dispatch to message context

		try {
			// Dispatch to waypoint listeners
			MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.d1, MessageWaypointListener.MessagingDirection.Inbound, message);

			// deserialize incoming message
			final long preDeserializeTs = MessageLatencyManager.captureMsgLatencyStats? UtlTime.now() : 0;
			// Ends up as a byte[] for BytesMessage payloads or a String for JSON TextMessage
			// payloads.
			Object msg = null;
			short vtype = 0;
			if (message instanceof BytesMessage) {

				// Version 1 metadata is accepted only together with a TextMessage, so a
				// BytesMessage carrying it is rejected.
				if (metadata.getVersion() == 1) {
					throw new RuntimeException("JMS binding only supports the V1 header with TextMessage payload");
				}

				final BytesMessage bm = (BytesMessage)message;
				// The body length is narrowed from long to int to size the array.
				final byte[] data = new byte[(int)bm.getBodyLength()];

				// An empty body skips readBytes and is dispatched as a zero-length array.
				if(data.length > 0)
					bm.readBytes(data);

				vtype = metadata.getMessageViewType();
				// Every accepted binary encoding (1, 3, 4, 6, 7) is passed on as raw bytes without
				// decoding here, and any other code throws.
				switch (metadata.getMessageEncodingType()) {
				case 1: // CUSTOM
					if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is CUSTOM. Dispatching as is...", Level.DEBUG);
					msg = data;
					if (this.tracer.debug) {
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
						this.tracer.log(tracePrefix + (data == null ? "<nodata>" : UtlBuffer.dump(ByteBuffer.wrap(data))), Level.DEBUG);
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					}
					break;
				case 4: // PROTOBUF
					if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is PROTOBUF. Dispatching as is...", Level.DEBUG);
					msg = data;
					if (this.tracer.debug) {
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
						this.tracer.log(tracePrefix + (data == null ? "<nodata>" : UtlBuffer.dump(ByteBuffer.wrap(data))), Level.DEBUG);
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					}
					break;
				case 3: // XBUF
					if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is XBUF. Dispatching as is...", Level.DEBUG);
					msg = data;
					if (this.tracer.debug) {
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
						this.tracer.log(tracePrefix + (data == null ? "<nodata>" : UtlBuffer.dump(ByteBuffer.wrap(data))), Level.DEBUG);
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					}
					break;
				case 7: // XBUF2
					if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is XBUF2. Dispatching as is...", Level.DEBUG);
					msg = data;
					if (this.tracer.debug) {
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
						this.tracer.log(tracePrefix + (data == null ? "<nodata>" : UtlBuffer.dump(ByteBuffer.wrap(data))), Level.DEBUG);
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					}
					break;
				case 6: // QUARK
					if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is QUARK. Dispatching as is...", Level.DEBUG);
					msg = data;
					if (this.tracer.debug) {
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
						this.tracer.log(tracePrefix + (data == null ? "<nodata>" : UtlBuffer.dump(ByteBuffer.wrap(data))), Level.DEBUG);
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					}
					break;
				default:
					throw new RuntimeException("unknown encoding type: " + metadata.getMessageEncodingType());
				}
			} else if (message instanceof TextMessage) {
				final TextMessage tm = (TextMessage)message;

				switch (metadata.getMessageEncodingType()) {
				case 5: // JSON
					if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is json.", Level.DEBUG);
					msg =  tm.getText();
					// With version 1 metadata the view type is derived from the JSON text itself;
					// otherwise it comes from the metadata.
					vtype = (metadata.getVersion() == 1 ? RogNode.getTypeFromJson((String)msg) : metadata.getMessageViewType());
					if (this.tracer.debug) {
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
						this.tracer.log(tracePrefix + msg, Level.DEBUG);
						this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					}
					break;
				default:
					throw new RuntimeException("unknown encoding type");
				}
			} else {
				// Message types other than BytesMessage and TextMessage are rejected.
				throw new RuntimeException("Unable to handle JMS message type '" + message.getClass().getSimpleName() + "' [unsupported message type]");
			}

			XString messageKey;

			// When the binding sets keys on receipt, the key is the message's destination name; it
			// stays null if that name cannot be extracted or the option is off.
			if (this.binding.isSetKeyOnReceipt()) {
				String keyString = this.binding.extractDestinationName(message);
				if(keyString != null) {
					messageKey = XString.create(keyString, false, false);
				} else {
					messageKey = null;
				}
			} else {
				messageKey = null;
			}

			/* Transport Headers */
			MessageTransportHeaders transportHeaders = null;
			// The finally block disposes the transport headers even when dispatch throws.
			try {

				if (this.binding.isEnableInboundTransportHeaders()) {
					transportHeaders = MessageTransportHeaders.create();
					// the concept of a unique message ID is supported by JMS, retrieving it.
					transportHeaders.addHeader(JmsBindingProperties.TRANSPORT_HEADER_JMS_MESSAGE_ID, message.getJMSMessageID()); 
					// received channel, only for the generic recipient channel (id 32767)
					if (getId() == 32767) {
						XString receivedMessageChannel = metadata.getMessageChannelNameAsRaw();
						// Falls back to the numeric channel ID when the channel name is null, an
						// XString null, or empty.
						if (receivedMessageChannel != null && !receivedMessageChannel.isNull() && receivedMessageChannel.length() != 0) {
							transportHeaders.addHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL, receivedMessageChannel);
						} else {
							// If the channel name header was not specified on Send, use channel
							// ID as the received channel.
							transportHeaders.addHeader(MessageBusBinding.TRANSPORT_HEADER_RECEIVED_CHANNEL, metadata.getMessageChannelId());
						}
					}
				} else {
					transportHeaders = null;
				}

				if (this.tracer.debug) this.tracer.log(tracePrefix + "Dispatching...", Level.DEBUG);
				// preDeserializeTs is 0 when latency stats are off, as are the pre- and
				// post-serialize timestamps on send.
				onMessage(msg,
						transportHeaders,
						metadata.getMessageViewFactory(),
						vtype,
						metadata.getMessageEncodingType(),
						metadata.getMessageSender(),
						metadata.getMessageFlow(),
						metadata.getMessageSno(),
						messageKey,
						(ackChannel != null && ackChannel.getQos() == Qos.Guaranteed ? binding.createAcknowledger(ackChannel, message) : null),
								originTs,
								preWireTs,
								postWireTs,
								preDeserializeTs);

				// Acknowledges whatever acknowledgeMessage has queued by the time dispatch
				// returns.
				flushReceivedAcks();
			} finally {
				if (transportHeaders != null) {
					transportHeaders.dispose();
				}
			}
		} catch (JMSException e) {
			// JMSException is checked but this method declares none, so it is rethrown as a
			// RuntimeException carrying the trace prefix.
			throw new RuntimeException(tracePrefix + "JMS Error processing received message: " + e.getMessage(), e);
		}
	}

	/**
	 * Swaps the active list under the lock and acknowledges the filled one outside it, so
	 * acknowledgeMessage can keep queuing meanwhile. For example, with three messages in list 0 it
	 * takes list 0, sets the index to 1, acknowledges the three messages, clears the list, and
	 * returns true. It returns false for a non-Guaranteed channel or an empty active list.
	 */
	protected boolean flushReceivedAcks() throws JMSException {
		ArrayList<Message> toAck = null;

		if (getQos() == Qos.Guaranteed) {
			synchronized(ackQueue) {
				if (!ackQueue[ackQueueIndex].isEmpty()) {
					toAck = ackQueue[ackQueueIndex];
					ackQueueIndex = ackQueueIndex == 0 ? 1 : 0;
				}
			}

			if (toAck != null) {
				boolean acked = false;
				for (int i=0; i<toAck.size(); i++) {
					if (this.tracer.debug) this.tracer.log("Acking message " + toAck.get(i).getJMSMessageID(), Level.DEBUG);
					toAck.get(i).acknowledge();
					acked = true;
				}
				toAck.clear();
				return acked;
			}
		}
		return false;
	}

	/**
	 * Forwards the binding's ack or nack outcome, with status as the error if any, to the base
	 * channel's stability handling.
	 */
	final void onAckNack(MessageView view, Exception status) {
		// First, call on message stability
		onMessageStability(view, status);
	}

	/**
	 * Serializes the view, builds metadata and a JMS message, resolves the destination, and sends
	 * through the binding; it returns the binding's markAsComplete result for the flush context.
	 */
	@SuppressWarnings("resource")
	@Override
	protected final boolean doSend(final MessageView view, final FlushContext flushContext, int flags) throws SmaException {
		try {
			// Dispatch to waypoint listeners
			MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s1, MessageWaypointListener.MessagingDirection.Outbound, view);

			if (MessageLatencyManager.captureMsgLatencyStats)
				view.setPreSerializeTs(UtlTime.now());

			final MessageMetadata metadata = MessageMetadataFactory.getInstance().createMessageMetadata();

			/* XBUF (3) and XBUF2 (7) are written to the metadata as PROTOBUF (4) */
			int messageEncodingType = view.getMessageEncodingType();
			// The channel ID and raw channel name from wireInfo travel in the metadata, which the
			// receive path uses for the received-channel header.
			metadata.serializeV2((byte)(messageEncodingType == 3 ||
										messageEncodingType == 7 ? 
										4 : 
										messageEncodingType)
								, view.getVfid(), view.getType(), view.getMessageSender(), view.getMessageFlow(), view.getMessageSequenceNumber(), wireInfo.getChannelId(), wireInfo.getChannelNameAsRaw());

			Message m = null;
			// Switches on the view's own encoding, not the remapped metadata value, so XBUF and
			// XBUF2 are still serialized by the view itself.
			switch (messageEncodingType) {
			case 1: { // CUSTOM
				if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is CUSTOM. Serializing...", Level.DEBUG);
				final byte[] serializedCustomMessage = view.serializeToByteArray();
				m = binding.createBytesMessage();
				((BytesMessage)m).writeBytes(serializedCustomMessage);
				if (this.tracer.debug) {
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					this.tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(serializedCustomMessage)), Level.DEBUG);
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
				break;
			}
			case 4: { // PROTOBUF
				if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is PROTOBUF. Serializing...", Level.DEBUG);
				// The PROTOBUF case expects getMessage to return a protobuf Message and serializes
				// it directly, unlike the other binary encodings.
				com.google.protobuf.Message protoMessage = (com.google.protobuf.Message)view.getMessage();
				final byte[] serializedProtoMessage = protoMessage.toByteArray();
				m = binding.createBytesMessage();
				((BytesMessage)m).writeBytes(serializedProtoMessage);
				if (this.tracer.debug) {
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					this.tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(serializedProtoMessage)), Level.DEBUG);
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
				break;
			}
			case 3: { // XBUF
				if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is XBUF. Serializing...", Level.DEBUG);
				final byte[] serializedXbufMessage = view.serializeToByteArray();
				m = binding.createBytesMessage();
				((BytesMessage)m).writeBytes(serializedXbufMessage);
				if (this.tracer.debug) {
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					this.tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(serializedXbufMessage)), Level.DEBUG);
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
				break;
			}
			case 7: { // XBUF2
				if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is XBUF2. Serializing...", Level.DEBUG);
				final byte[] serializedXbuf2Message = view.serializeToByteArray();
				m = binding.createBytesMessage();
				((BytesMessage)m).writeBytes(serializedXbuf2Message);
				if (this.tracer.debug) {
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					this.tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(serializedXbuf2Message)), Level.DEBUG);
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
				break;
			}
			case 5: { // JSON
				if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is JSON.", Level.DEBUG);
				// JSON is the only encoding sent as a TextMessage and expects the view's message
				// to be a String.
				m = binding.createTextMessage();
				((TextMessage)m).setText((String)view.getMessage());
				if (this.tracer.debug) {
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					this.tracer.log(tracePrefix + ((TextMessage)m).getText(), Level.DEBUG);
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
				break;
			}
			case 6: { // QUARK
				if (this.tracer.debug) this.tracer.log(tracePrefix + "Encoding type is QUARK. Serializing...", Level.DEBUG);
				final byte[] serializedQuarkMessage = view.serializeToByteArray();
				m = binding.createBytesMessage();
				((BytesMessage)m).writeBytes(serializedQuarkMessage);
				if (this.tracer.debug) {
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
					this.tracer.log(tracePrefix + UtlBuffer.dump(ByteBuffer.wrap(serializedQuarkMessage)), Level.DEBUG);
					this.tracer.log(tracePrefix + "--------------------------------------------------", Level.DEBUG);
				}
				break;
			}
			default: 
				// Unknown encodings fail before any destination lookup or send.
				throw new SmaException("unknown encoding type");
			}

			final String key = view.getMessageKey();

			final boolean topicStartsWithChannel = this.binding.topicStartsWithChannel();
			// A null key is only allowed when the binding prefixes topics with the channel, since
			// the channel name then serves as the whole topic.
			if (key == null && !topicStartsWithChannel)
				throw new SmaException("send performed with null key but binding configured to not prepend topic with channel");
			// With channel "orders" and key "eu/fr", the destination is "orders/eu/fr" when
			// prefixing and "eu/fr" otherwise; a null key gives "orders".
			final String destination = normalizeDestination(key == null ? getName() : topicStartsWithChannel ? getName() + "/" + key : key); 

			if (MessageLatencyManager.captureMsgLatencyStats)
				view.setPostSerializeTs(UtlTime.now());

			// Notify waypoint listeners
			MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s2, MessageWaypointListener.MessagingDirection.Outbound, m);

			if (this.tracer.debug) this.tracer.log(tracePrefix + "Sending through binding. Payload is " + m + ". Metadata is " + metadata + ", topic is '" + destination + "'", Level.DEBUG);
			this.binding.send(this, view, m, metadata, destination, descriptor.getChannelQos(), view.getOriginTs(), flags);

			// For Guaranteed channels, stability is reported right after the binding's send call
			// returns, with no status argument.
			if (getQos() == Qos.Guaranteed) {
				onMessageStability(view);
			}
	
			return this.binding.markAsComplete(flushContext);
		} catch (JMSException e) {
			// Wraps the JMS failure in SmaException, which this method declares.
			throw new SmaException(e);
		}
	}
	
	/**
	 * Identity hook used by subscribe, unsubscribe and doSend; an override changes the
	 * destinations on both send and receive paths.
	 */
	protected String normalizeDestination(String destination) {
		return destination;
	}

	@SuppressWarnings("resource")
	@Override
	protected final void doJoin(String[] filters, int flags) throws SmaException {
		final boolean topicStartsWithChannel = this.binding.topicStartsWithChannel();
		// Joining needs either at least one filter or channel-prefixed topics; otherwise there is
		// no destination to subscribe to.
		if ((filters != null && filters.length != 0) || topicStartsWithChannel) {
			if (filters != null && filters.length != 0) {
				// Subscribe to all filters
				for (String f : filters)
					subscribe(f, topicStartsWithChannel);
			} else {
				// Subscribe to the channel topic itself; this takes the form <channelName>
				subscribe(null, topicStartsWithChannel);
			}
			// Stored as passed, including null or empty, which tells doLeave to unsubscribe from
			// the channel topic only.
			this.filters = filters;
		} else {
			throw new SmaException("join performed with null filter but binding configured to not prepend subscription with channel");
		}
	}

	@SuppressWarnings("resource")
	@Override
	protected final void doLeave(int flags) throws SmaException {
		final boolean topicStartsWithChannel = this.binding.topicStartsWithChannel();
		// Mirrors doJoin using the stored filters, re-reading the binding's prefix setting for the
		// same check.
		if ((this.filters != null && this.filters.length != 0) || topicStartsWithChannel) {
			if (this.filters != null && this.filters.length != 0) { 
				// Unsubscribe from all filters
				for (String f : this.filters)
					unsubscribe(f, topicStartsWithChannel);
			} else {
				// Unsubscribe from the channel topic
				unsubscribe(null, topicStartsWithChannel);
			}
		} else {
			throw new SmaException("leave performed with null filter but binding configured to not prepend subscription with channel");
		}
	}

	@Override
	protected final void doClose() throws SmaException {
		if (this.tracer.debug) this.tracer.log(tracePrefix + "Closing channel...", Level.DEBUG);
		// Leaves cleanup of the channel's JMS resources to the binding.
		this.binding.onChannelClose(this);
	}

	/**
	 * Asynchronously acknowledges the given message
	 * @param message - the JMS message to acknowledge
	 */
	final void acknowledgeMessage(Message message) {
		// Uses the same lock as flushReceivedAcks, so each message lands in exactly one list, the
		// one active at that moment.
		synchronized(ackQueue) {
			ackQueue[ackQueueIndex].add(message);
		}
	}

	/**
	 * MessageListener interface method
	 * @param message - the received message
	 */
	@Override
	final public void onMessage(final Message message) {
		// The JMS callback does not decode here; the binding receives the raw message along with
		// this channel.
		this.binding.onMessage(this, message);
	}
	
	/**
	 * Returns the type of this message bus channel
	 * @return The channel type
	 */
	public final String getType() {
		// Returns the constant "Jms" for every instance.
		return "Jms";
	}
}
