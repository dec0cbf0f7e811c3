/*
 * Runs a JMX RMI connector server over IIOP and publishes a client connector in JNDI. startService
 * uses an iiop URL whose /jndi/ path makes the server register its stub under
 * CONNECTOR_SERVER_JNDI_NAME. It passes the ORB, the rebind flag and the password authenticator in
 * env, and wraps the MBean server with SimpleAccessChecker. After starting the server it rebinds a
 * client connector under CONNECTOR_JNDI_NAME, the name MEJB looks up. stopService unbinds that
 * name and stops the server. The getters return empty or null while the connector field is null.
 */
package com.fensalor.jmx.adaptors.rmi;

import com.fensalor.corba.ORBManager;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.omg.stub.javax.management.remote.rmi.RMIIIOPServerImpl;

/**
 * The default RMI adaptor.
 */
public class RMIAdaptorService extends Service
		implements RMIAdaptorServiceMBean {

	private RMIConnectorServer connector;
	
	public RMIAdaptorService() {
		super("RMIConnector");
	}

	protected ObjectName getObjectName(MBeanServer server, ObjectName name)
		throws Exception {
		if (name == null) {
			name = new ObjectName("Adaptor:type=rmi");
		}
		return name;
	}
	
	protected void initService() throws Exception {
		if (servicePriority == null)
			servicePriority = "B";
	}

	protected void startService() throws Exception {
		String url = "service:jmx:iiop:///jndi/" + JNDINames.CONNECTOR_SERVER_JNDI_NAME;
		JMXServiceURL serviceURL = new JMXServiceURL(url);
		Map<String, Object> env = Utils.newMap();
		env.put("java.naming.corba.orb", ORBManager.getORB());
		// Makes the server rebind its stub, replacing any existing binding under the same name
		// instead of failing.
		env.put("jmx.remote.jndi.rebind", "true");
		env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticatorImpl());
		// JNDI factories used to bind the connector stub.
		System.setProperty("java.naming.factory.initial", "com.fensalor.naming.jndi.CNContextFactory");
		System.setProperty("java.naming.factory.url.pkgs", "com.fensalor.naming.jndi.url");

		AccessChecker checker = new SimpleAccessChecker();// 权限检查
		MBeanServer server = new MBeanServerForwarder(getMBeanServer(),
						checker);
		connector =
				new RMIConnectorServer(serviceURL, env, new RMIIIOPServerImpl(env), server);// 创建RMIConnectorServer
		connector.start();// 启动RMIConnectorServer
		
	    // Taken only after start, since the connector server hands out a client connector only
	    // while it is running.
	    JMXConnector stub = connector.toJMXConnector(null);
		Context nctx = new InitialContext();
		nctx.rebind(JNDINames.CONNECTOR_JNDI_NAME, stub);

	}

	protected void stopService() throws Exception {
		try {
			Context nctx = new InitialContext();
			nctx.unbind(JNDINames.CONNECTOR_JNDI_NAME);
		} catch (Exception ex) {
		}
		if (connector != null) {
			connector.stop();
			connector = null;
		}
	}
	// Implements RMIAdaptorServiceMBean

	public boolean isActive() {
		return connector != null && connector.isActive();
	}

	public String[] getConnectionIds() {
		// Returns a fresh empty array while not running.
		return connector == null ? new String[0] : connector.getConnectionIds();
	}

	public String getAddress() {
		JMXServiceURL url = connector == null ? null : connector.getAddress();
		return url == null ? null : url.toString();
	}

	public Map<String, ?> getAttributes() {
		if (connector == null) {
			return Collections.emptyMap();
		}
		return connector.getAttributes();
	}

	public JMXConnector toJMXConnector(Map<String, ?> env) throws IOException {
		return connector.toJMXConnector(env);
	}
}
