/*
 * Immutable, possibly null String wrapper, equal and hashed by its text; null has length zero.
 */
package com.prilavia.lang;

import java.util.Objects;

/**
 * Stand-in for the platform's string value. The pooling hints that create takes are not modelled.
 */
public final class XString {
  private final String value;

  private XString(String value) {
    this.value = value;
  }

  public static XString create(String value) {
    return new XString(value);
  }

  public static XString create(String value, boolean pooled, boolean preallocated) {
    return new XString(value);
  }

  public boolean isNull() {
    return value == null;
  }

  public int length() {
    return value == null ? 0 : value.length();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof XString && Objects.equals(value, ((XString) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
