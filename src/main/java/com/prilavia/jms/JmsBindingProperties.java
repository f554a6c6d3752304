/*
 * Names the configuration keys and defaults for the JMS message bus binding, the JMS message
 * property names that carry SMA message metadata, and the transport header key used for the JMS
 * message ID; it holds constants only.
 */
package com.prilavia.jms;

import com.prilavia.lang.XString;

/**
 * {@link JmsMessageBusBinding} substrate properties
 */
public class JmsBindingProperties {
	// JMS binding properties
	static final String CONNECTION_POOL_SIZE_PROPNAME = "connection_pool_size";
	/**
	 * With no configured value the binding keeps a single pooled connection.
	 */
	static final int CONNECTION_POOL_SIZE_DEFAULT = 1;
	/**
	 * Unlike the pool size, this key has no default constant declared next to it.
	 */
	static final String SESSIONS_PER_CONNECTION_PROPNAME = "sessions_per_connection";
	public final static String PROP_USERNAME = "username";
	public final static String PROP_PASSWORD = "password";
	/**
	 * Client ID assignment is on by default and the legacy client ID form is off by default.
	 */
	public final static String PROP_SET_CLIENT_ID = "set_client_id";
	public final static boolean PROP_SET_CLIENT_ID_DEFAULT = true;
	public final static String PROP_USE_LEGACY_CLIENT_ID = "use_legacy_client_id";
	public final static boolean PROP_USE_LEGACY_CLIENT_ID_DEFAULT = false;
	public final static String PROP_CLIENT_ID = "client_id";
	/**
	 * The retry count defaults to 10, while the interval default is kept as the string "1" and not
	 * as a number.
	 */
	public final static String PROP_CONNECTION_OPEN_RETRY_COUNT = "connection_open_retry_count";
	public final static int PROP_CONNECTION_OPEN_RETRY_COUNT_DEFAULT = 10;
	public final static String PROP_CONNECTION_OPEN_RETRY_INTERVAL = "connection_open_retry_interval";
	public final static String PROP_CONNECTION_OPEN_RETRY_INTERVAL_DEFAULT = "1";
	/**
	 * Package-private, unlike the other JNDI keys, which are public.
	 */
	static final String PROP_JNDI = "jndi";
	public final static boolean PROP_JNDI_DEFAULT = false;
	public final static String PROP_JNDI_CONTEXT_FACTORY = "jndi_contextfactory";
	public final static String PROP_JNDI_PRINCIPAL = "jndi_principal";
	public final static String PROP_JNDI_CREDENTIALS = "jndi_credentials";
	public final static String PROP_JNDI_CONNECTIONFACTORY = "jndi_connectionfactory";

	// SMA JMS message header property names
	public final static String SMA_METADATA_PRESENT_JMSPROP = "x-sma-metadata-present";
	/**
	 * Every metadata property name shares the "x-sma-metadata-" prefix, so they form one namespace
	 * among a message's JMS properties.
	 */
	public final static String SMA_METADATA_VERSION_JMSPROP = "x-sma-metadata-version";
	public final static String SMA_METADATA_ENCODING_JMSPROP = "x-sma-metadata-ec";
	public final static String SMA_METADATA_VFID_JMSPROP = "x-sma-metadata-vfid";
	public final static String SMA_METADATA_VTYPE_JMSPROP = "x-sma-metadata-vtype";
	public final static String SMA_METADATA_SENDER_JMSPROP = "x-sma-metadata-sender";
	public final static String SMA_METADATA_FLOW_JMSPROP = "x-sma-metadata-flow";
	public final static String SMA_METADATA_SNO_JMSPROP = "x-sma-metadata-sno";
	public final static String SMA_METADATA_CHID_JMSPROP = "x-sma-metadata-chid";
	public final static String SMA_METADATA_CHNAME_JMSPROP = "x-sma-metadata-chname";
	public final static String SMA_METADATA_ORIGIN_TS_JMSPROP = "x-sma-metadata-origin-ts";
	public final static String SMA_METADATA_PREWIRE_TS_JMSPROP = "x-sma-metadata-prewire-ts";

	// Transport Headers
	public final static XString TRANSPORT_HEADER_JMS_MESSAGE_ID = XString.create("JMSMessageID", true, true);
}
