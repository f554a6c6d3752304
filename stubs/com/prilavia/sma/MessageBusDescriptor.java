package com.prilavia.sma;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the SMA bus descriptor: the bus name, the provider config and the channels.
 */
public class MessageBusDescriptor {
  private final String name;
  private final Properties providerConfig;
  private final List<MessageChannelDescriptor> channels;

  public MessageBusDescriptor(String name, Properties providerConfig, MessageChannelDescriptor... channels) {
    this.name = name;
    this.providerConfig = providerConfig;
    this.channels = Arrays.asList(channels);
  }

  public String getName() {
    return name;
  }

  public Properties getProviderConfig() {
    return providerConfig;
  }

  public List<MessageChannelDescriptor> getChannels() {
    return channels;
  }
}
