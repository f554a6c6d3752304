package com.prilavia.util;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the platform's unit helpers.
 */
public final class UtlUnit {
  /**
   * Converts a duration, possibly fractional ("0.5"), from one unit to another.
   */
  public static double parseDuration(String value, TimeUnit from, TimeUnit to) {
    return Double.parseDouble(value.trim()) * from.toNanos(1) / to.toNanos(1);
  }
}
