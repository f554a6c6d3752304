/*
 * Singleton returning a fresh, empty metadata object per call.
 */
package com.prilavia.sma;

/**
 * Stand-in for the SMA metadata factory.
 */
public final class MessageMetadataFactory {
  private static final MessageMetadataFactory instance = new MessageMetadataFactory();

  public static MessageMetadataFactory getInstance() {
    return instance;
  }

  public MessageMetadata createMessageMetadata() {
    return new MessageMetadata();
  }
}
