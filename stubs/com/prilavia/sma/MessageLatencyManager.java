package com.prilavia.sma;

/**
 * Stand-in for the SMA latency statistics. Capture is on when the system property
 * prilavia.sma.captureMsgLatencyStats is true; update counts the views and adds up the time each
 * took from serialization to the wire.
 */
public class MessageLatencyManager {
  public enum MessagingDirection {
    Inbound, Outbound
  }

  public static volatile boolean captureMsgLatencyStats = Boolean.getBoolean("prilavia.sma.captureMsgLatencyStats");

  private final long[] counts = new long[2];
  private final long[] totalMicros = new long[2];

  public synchronized void update(MessageView view, MessagingDirection direction) {
    counts[direction.ordinal()]++;
    totalMicros[direction.ordinal()] += view.getPostWireSendTs() - view.getPreSerializeTs();
  }
}
