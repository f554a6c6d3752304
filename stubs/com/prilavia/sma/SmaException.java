package com.prilavia.sma;

/**
 * Stand-in for the SMA layer's exception. Unchecked, as the binding's catch clauses need.
 */
public class SmaException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public SmaException(String message) {
    super(message);
  }

  public SmaException(Throwable cause) {
    super(cause);
  }
}
