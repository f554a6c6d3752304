package com.prilavia.sma;

import com.prilavia.lang.XString;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SMA transport headers handed with a received message: values by header name,
 * cleared on dispose.
 */
public class MessageTransportHeaders {
  private final Map<XString, Object> headers = new HashMap<XString, Object>();

  public static MessageTransportHeaders create() {
    return new MessageTransportHeaders();
  }

  public void addHeader(XString name, Object value) {
    headers.put(name, value);
  }

  public Object getHeader(XString name) {
    return headers.get(name);
  }

  public void dispose() {
    headers.clear();
  }
}
