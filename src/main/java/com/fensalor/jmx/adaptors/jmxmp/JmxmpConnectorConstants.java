/*
 * JNDI names and a service URL path for the JMXMP connector; the adaptor service rebinds its
 * client connector under CONNECTOR_JNDI_NAME.
 */
package com.fensalor.jmx.adaptors.jmxmp;

public class JmxmpConnectorConstants {

	public static final String CONNECTOR_SERVER_JNDI_NAME =
		"jmx/jmxmp/JMXMPConnectorServer";

	public static final String CONNECTOR_JNDI_NAME =
		"jmx/jmxmp/JMXMPConnector";
	
	public static final String CONNECTOR_SERVICE_URL_PATH =
		"/jmx/jmxmpConnector";

	private JmxmpConnectorConstants(){}
}
