package com.prilavia.sma;

/**
 * Stand-in for the SMA message channel, as the application uses it.
 */
public interface MessageChannel {
  enum Qos {
    BestEffort, Guaranteed
  }

  String getName();

  Qos getQos();

  void join(String[] filters);

  void leave();

  boolean sendMessage(MessageView view, MessageBusBinding.FlushContext flushContext);

  void close();
}
