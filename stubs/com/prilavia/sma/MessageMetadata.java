/*
 * Plain mutable fields for one message; serializeV1 goes through serializeV2 with view type zero,
 * then sets version back to 1, so getVersion reads 1.
 */
package com.prilavia.sma;

import com.prilavia.lang.XString;

/**
 * Stand-in for the SMA message metadata: the fields that travel with a message. Version 1 has no
 * view type.
 */
public class MessageMetadata {
  private int version;
  private byte encodingType;
  private short vfid;
  private short vtype;
  private int sender;
  private int flow;
  private long sno;
  private short channelId;
  private XString channelName;

  public void serializeV1(byte encodingType, short vfid, int sender, int flow, long sno, short channelId,
      XString channelName) {
    serializeV2(encodingType, vfid, (short) 0, sender, flow, sno, channelId, channelName);
    this.version = 1;
  }

  public void serializeV2(byte encodingType, short vfid, short vtype, int sender, int flow, long sno,
      short channelId, XString channelName) {
    this.version = 2;
    this.encodingType = encodingType;
    this.vfid = vfid;
    this.vtype = vtype;
    this.sender = sender;
    this.flow = flow;
    this.sno = sno;
    this.channelId = channelId;
    this.channelName = channelName;
  }

  public int getVersion() {
    return version;
  }

  public byte getMessageEncodingType() {
    return encodingType;
  }

  public short getMessageViewFactory() {
    return vfid;
  }

  public short getMessageViewType() {
    return vtype;
  }

  public int getMessageSender() {
    return sender;
  }

  public int getMessageFlow() {
    return flow;
  }

  public long getMessageSno() {
    return sno;
  }

  public short getMessageChannelId() {
    return channelId;
  }

  public XString getMessageChannelNameAsRaw() {
    return channelName;
  }

  public String getMessageChannelName() {
    return channelName == null ? null : channelName.toString();
  }
}
