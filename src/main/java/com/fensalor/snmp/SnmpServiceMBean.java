/*
 * JMX management interface extending ServiceMBean. It exposes the SNMP service's listening port
 * and address, protocol version, transport type, engine ID, security name, authentication and
 * privacy keys, and value encoding as read/write attributes.
 */
package com.fensalor.snmp;

import com.fensalor.service.ServiceMBean;

public interface SnmpServiceMBean extends ServiceMBean {
	int getPort();

	void setPort(int port);

	String getAddress();

	void setAddress(String host);

	int getVersion();

	void setVersion(int version);

	String getTransportType();

	void setTransportType(String transportType);

	String getEngineID();

	void setEngineID(String engineID);

	String getSecurityName();

	void setSecurityName(String name);

	String getAuthKey();

	void setAuthKey(String authKey);

	String getPrivKey();

	void setPrivKey(String privKey);

	String getEncoding();

	void setEncoding(String encoding);
}
