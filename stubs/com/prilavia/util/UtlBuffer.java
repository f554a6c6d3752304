package com.prilavia.util;

import java.nio.ByteBuffer;

/**
 * Stand-in for the platform's buffer helpers.
 */
public final class UtlBuffer {
  /**
   * Hex dump of the buffer's remaining bytes, 16 a line.
   */
  public static String dump(ByteBuffer buffer) {
    StringBuilder sb = new StringBuilder();
    for (int i = buffer.position(); i < buffer.limit(); i++) {
      if (i > buffer.position() && (i - buffer.position()) % 16 == 0) {
        sb.append('\n');
      }
      sb.append(String.format("%02x ", buffer.get(i)));
    }
    return sb.toString();
  }
}
