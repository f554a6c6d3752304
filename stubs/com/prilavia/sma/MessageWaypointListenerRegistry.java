package com.prilavia.sma;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMA waypoint listener registry: dispatches each waypoint to the listeners
 * registered with it.
 */
public final class MessageWaypointListenerRegistry {
  private static final List<MessageWaypointListener> listeners = new CopyOnWriteArrayList<MessageWaypointListener>();

  public static void register(MessageWaypointListener listener) {
    listeners.add(listener);
  }

  public static void dispatch(MessageWaypointListener.Waypoint waypoint,
      MessageWaypointListener.MessagingDirection direction, Object message) {
    for (MessageWaypointListener listener : listeners) {
      listener.onWaypoint(waypoint, direction, message);
    }
  }
}
