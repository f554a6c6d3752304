package com.prilavia.sma;

import com.prilavia.lang.XString;

/**
 * Stand-in for the SMA channel descriptor: the channel's name, its short id on the wire and its
 * QoS.
 */
public class MessageChannelDescriptor {
  private final String name;
  private final XString rawName;
  private final short id;
  private final MessageChannel.Qos qos;

  public MessageChannelDescriptor(String name, short id, MessageChannel.Qos qos) {
    this.name = name;
    this.rawName = XString.create(name);
    this.id = id;
    this.qos = qos;
  }

  public String getName() {
    return name;
  }

  public short getChannelId() {
    return id;
  }

  public XString getChannelNameAsRaw() {
    return rawName;
  }

  public MessageChannel.Qos getChannelQos() {
    return qos;
  }
}
