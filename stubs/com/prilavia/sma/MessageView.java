/*
 * Immutable message and routing fields plus four settable timestamps; originTs comes from UtlTime
 * at construction only while latency capture is on, else zero; serializeToByteArray just casts the
 * message to byte[].
 */
package com.prilavia.sma;

import com.prilavia.util.UtlTime;

/**
 * Stand-in for the SMA message view: the message that the application sends and receives, with
 * its SMA metadata. Encoding types: 1 CUSTOM, 3 XBUF, 4 PROTOBUF, 5 JSON, 6 QUARK, 7 XBUF2. The
 * message is a byte[] for the binary encodings, a protobuf Message to send as PROTOBUF, and a
 * String for JSON.
 */
public class MessageView {
  private final int encodingType;
  private final Object message;
  private final String key;
  private final short vfid;
  private final short type;
  private final int sender;
  private final int flow;
  private final long sequenceNumber;
  private final MessageTransportHeaders transportHeaders;
  private final long originTs = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0;
  private long preSerializeTs;
  private long postSerializeTs;
  private long preWireTs;
  private long postWireSendTs;

  public MessageView(int encodingType, Object message, String key, short vfid, short type, int sender, int flow,
      long sequenceNumber, MessageTransportHeaders transportHeaders) {
    this.encodingType = encodingType;
    this.message = message;
    this.key = key;
    this.vfid = vfid;
    this.type = type;
    this.sender = sender;
    this.flow = flow;
    this.sequenceNumber = sequenceNumber;
    this.transportHeaders = transportHeaders;
  }

  public int getMessageEncodingType() {
    return encodingType;
  }

  public Object getMessage() {
    return message;
  }

  public byte[] serializeToByteArray() {
    return (byte[]) message;
  }

  public String getMessageKey() {
    return key;
  }

  public short getVfid() {
    return vfid;
  }

  public short getType() {
    return type;
  }

  public int getMessageSender() {
    return sender;
  }

  public int getMessageFlow() {
    return flow;
  }

  public long getMessageSequenceNumber() {
    return sequenceNumber;
  }

  public MessageTransportHeaders getTransportHeaders() {
    return transportHeaders;
  }

  public long getOriginTs() {
    return originTs;
  }

  public long getPreSerializeTs() {
    return preSerializeTs;
  }

  public void setPreSerializeTs(long ts) {
    preSerializeTs = ts;
  }

  public long getPostSerializeTs() {
    return postSerializeTs;
  }

  public void setPostSerializeTs(long ts) {
    postSerializeTs = ts;
  }

  public long getPreWireTs() {
    return preWireTs;
  }

  public void setPreWireTs(long ts) {
    preWireTs = ts;
  }

  public long getPostWireSendTs() {
    return postWireSendTs;
  }

  public void setPostWireSendTs(long ts) {
    postWireSendTs = ts;
  }
}
