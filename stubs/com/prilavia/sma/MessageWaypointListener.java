package com.prilavia.sma;

/**
 * Stand-in for the SMA waypoint listener: told of a message at each waypoint of its way out
 * (s1, s2, w1, w2) and in (r, d1).
 */
public interface MessageWaypointListener {
  enum Waypoint {
    s1, s2, w1, w2, r, d1
  }

  enum MessagingDirection {
    Inbound, Outbound
  }

  void onWaypoint(Waypoint waypoint, MessagingDirection direction, Object message);
}
