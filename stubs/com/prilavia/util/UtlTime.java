package com.prilavia.util;

import java.time.Instant;

/**
 * Stand-in for the platform's clock.
 */
public final class UtlTime {
  /**
   * Microseconds since the epoch.
   */
  public static long now() {
    Instant now = Instant.now();
    return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
  }
}
