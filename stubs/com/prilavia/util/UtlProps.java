package com.prilavia.util;

import java.util.Properties;

/**
 * Stand-in for the platform's property helpers: the value of a property, or the default when it
 * is not set.
 */
public final class UtlProps {
  public static int getValue(Properties props, String name, int defaultValue) {
    String value = props.getProperty(name);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public static String getValue(Properties props, String name, String defaultValue) {
    return props.getProperty(name, defaultValue);
  }

  public static boolean getValue(Properties props, String name, boolean defaultValue) {
    String value = props.getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
