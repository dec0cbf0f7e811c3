/*
 * Runs a JMXMP connector server on the shared muxer's host and port, with SASL/PLAIN login, and
 * publishes a client connector in JNDI. startService builds the service URL from the muxer, fills
 * the environment, installs the SASL provider, and wraps the MBean server in a forwarder that
 * applies SimpleAccessChecker. It then starts the server and rebinds a MuxJmxmpConnector under
 * CONNECTOR_JNDI_NAME. stopService undoes both steps in reverse order. The query methods read
 * jmxcServer and return empty or null results while it is null, that is before start or after
 * stop.
 */
package com.fensalor.jmx.adaptors.jmxmp;

import com.fensalor.jmx.adaptors.rmi.MBeanServerForwarder;
import com.fensalor.jmx.adaptors.rmi.SimpleAccessChecker;

import com.fensalor.jmx.remote.jmxmp.auth.plain.server.PlainSaslServerFactory;
import com.fensalor.jmx.remote.jmxmp.auth.plain.server.SaslServerSecurityProvider;
import com.fensalor.jmx.remote.jmxmp.mux.MuxSocketMessageConnectionServer;
import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.net.Muxer;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * JMXMP connector adaptor service, running over the server's muxer port.
 */
public class JmxmpAdaptorService extends Service
		implements JmxmpAdaptorServiceMBean {
	
	private static Logger logger =
		Logger.getLogger(JmxmpAdaptorService.class.getName());

	public static final String SERVICE_OBJECT_NAME = "Adaptor:type=jmxmp";
	
	/**
	 * Set by startService and cleared by stopService; null means not running, which every getter
	 * below checks.
	 */
	private JMXConnectorServer jmxcServer;
	
	public JmxmpAdaptorService() {
		super("JMXMPConnector");
	}

	protected ObjectName getObjectName(MBeanServer server, ObjectName name)
		throws Exception {
		if (name == null) {
			name = new ObjectName(SERVICE_OBJECT_NAME);
		}
		return name;
	}
	
	protected void initService() throws Exception {
		// Keeps a priority that is already set and only falls back to "B" when none was given.
		if (servicePriority == null)
			servicePriority = "B";
	}

	private int getServerPort() {
        return Muxer.getMuxer().getPort();
	}
	
	private String getServerBindingAddress() {
		try {
			return Muxer.getMuxer().getHost();
		} catch (Exception e) {
			if (logger.isLoggable(Level2.DEBUG))
				logger.debug(e.getMessage(), e);
			// A null host passed on to JMXServiceURL makes it use the local host name, so a muxer
			// lookup failure still yields a usable URL.
			return null;
		}
	}
	
	private void installProvider(){
		SaslServerSecurityProvider.install();
	}
	
	private Map<String, Object> setupEnv(JMXServiceURL serviceURL)
		throws IOException {
		Map<String, Object> env = Utils.newMap();
		env.put("jmx.remote.server.address.wildcard",
			"true");
		// Swaps the default socket listener for a message connection server built on the muxer and
		// given this same env map.
		env.put("jmx.remote.message.connection.server",
			new MuxSocketMessageConnectionServer(serviceURL, env));
		// Restricts JMXMP profile negotiation to SASL/PLAIN, which is why the provider must be
		// installed before clients connect.
		env.put("jmx.remote.profiles",
			"SASL/PLAIN");
		// gives the client's Subject the user the SASL/PLAIN server logged on
		env.put(JMXConnectorServer.AUTHENTICATOR,
			new PlainSaslServerFactory.Authenticator());
		return env;
	}

	private MBeanServer wrapMBeanServer() throws IOException {
		return new MBeanServerForwarder(getMBeanServer(), new SimpleAccessChecker());
	}

	protected void startService() throws Exception {
		JMXServiceURL serviceURL =
			new JMXServiceURL("jmxmp", getServerBindingAddress(), getServerPort(), null);
		Map<String, Object> env = setupEnv(serviceURL);
		// Done before the connector server is created so the SASL/PLAIN server factory is
		// registered by the time the first connection negotiates its profile.
		installProvider();
		jmxcServer =
			JMXConnectorServerFactory.newJMXConnectorServer(serviceURL, env,
                         wrapMBeanServer());
        if(logger.isLoggable(Level2.INFO))
			logger.info(String.format("starting jmxmp connector server with service url: %s", serviceURL));
		
		jmxcServer.start();

	    // Built from getAddress after start, so the published stub carries the address the running
	    // server reports.
	    JMXConnector stub = new MuxJmxmpConnector(jmxcServer.getAddress());
	    Context nctx = new InitialContext();
	    nctx.rebind(JmxmpConnectorConstants.CONNECTOR_JNDI_NAME, stub);
	}

	protected void stopService() throws Exception {
        // An unbind failure is only logged, so the connector server below is still stopped.
        try {
            Context nctx = new InitialContext();
            nctx.unbind(JmxmpConnectorConstants.CONNECTOR_JNDI_NAME);
        } catch(Exception ex) {
            logger.debug("stop service failed", ex);
        }
		// The null check lets stop run after a start that failed before the server was created;
		// clearing the field makes isActive report false.
		if (jmxcServer != null) {
			jmxcServer.stop();
			jmxcServer = null;
		}
	}

	public boolean isActive() {
		return jmxcServer == null ? false : jmxcServer.isActive();
	}

    private static final String[] EMPTY_STRINGS = new String[0];

	public String[] getConnectionIds() {
		if (jmxcServer == null) {
			return EMPTY_STRINGS;
		}
		return jmxcServer.getConnectionIds();
	}

	public String getAddress() {
		JMXServiceURL url = null;
		if (jmxcServer != null) {
			url = jmxcServer.getAddress();
		}
		return url == null ? null : url.toString();
	}

	public Map<String, ?> getAttributes() {
		if (jmxcServer == null) {
			return Collections.emptyMap();
		}
		return jmxcServer.getAttributes();
	}

	/**
	 * Returns null instead of throwing while the server is not running.
	 */
	public JMXConnector toJMXConnector(Map<String, ?> env) throws IOException {
		JMXConnector ret = null;
		if (jmxcServer != null) {
			ret = jmxcServer.toJMXConnector(env);
		}
		return ret;
	}
	
}
