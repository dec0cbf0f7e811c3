/*
 * Management interface of the RMI adaptor service, exposing connector state and client connector
 * creation alongside the common service operations.
 */
package com.fensalor.jmx.adaptors.rmi;

import com.fensalor.service.ServiceMBean;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;

public interface RMIAdaptorServiceMBean extends ServiceMBean {

	public boolean isActive();
	public String[] getConnectionIds();
	public String getAddress();
	public Map<String, ?> getAttributes();
	public JMXConnector toJMXConnector(Map<String, ?> env) throws IOException;
}
