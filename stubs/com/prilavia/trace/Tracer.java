package com.prilavia.trace;

/**
 * Stand-in for the platform's tracer: one line a record on standard error. Debug tracing is on
 * when the system property prilavia.trace.debug is true.
 */
public class Tracer {
  public enum Level {
    DEBUG, INFO, WARNING, SEVERE
  }

  public final boolean debug = Boolean.getBoolean("prilavia.trace.debug");

  public void log(String message, Level level) {
    System.err.println(level + " " + message);
  }
}
