package com.prilavia.sma;

/**
 * Stand-in for the SMA layer's exception for failures that a retry cannot mend.
 */
public class SmaPermanentException extends SmaException {
  private static final long serialVersionUID = 1L;

  public SmaPermanentException(String message) {
    super(message);
  }

  public SmaPermanentException(Throwable cause) {
    super(cause);
  }
}
