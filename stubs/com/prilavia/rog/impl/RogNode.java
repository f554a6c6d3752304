package com.prilavia.rog.impl;

import com.google.gson.JsonParser;

/**
 * Stand-in for the platform's ROG node support, for V1 JSON messages: the view type is the
 * top-level "type" field of the JSON text.
 */
public class RogNode {
  public static short getTypeFromJson(String json) {
    return JsonParser.parseString(json).getAsJsonObject().get("type").getAsShort();
  }
}
