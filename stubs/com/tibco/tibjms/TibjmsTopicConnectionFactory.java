package com.tibco.tibjms;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in for the TIBCO EMS client's topic connection factory, which the binding loads by name.
 * ActiveMQ's factory does the work, so the address is an ActiveMQ broker URL.
 */
public class TibjmsTopicConnectionFactory extends ActiveMQConnectionFactory {

  public TibjmsTopicConnectionFactory(String serverUrl) {
    super(serverUrl);
  }
}
