/*
 * JNDI names used by the RMI adaptor for its connector server and its client connector.
 */
package com.fensalor.jmx.adaptors.rmi;

public interface JNDINames {
    public static final String CONNECTOR_SERVER_JNDI_NAME = "jmx/rmi/RMIConnectorServer";
    public static final String CONNECTOR_JNDI_NAME = "jmx/rmi/RMIConnector";
}
