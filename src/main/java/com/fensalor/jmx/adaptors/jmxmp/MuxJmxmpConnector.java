package com.fensalor.jmx.adaptors.jmxmp;

import com.fensalor.net.MuxSocket;
import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnector;

/**
 * The JMXMP connector bound in naming: it opens its socket to the server's muxer port with the
 * "jmxmp" protocol line and asks for the server's SASL/PLAIN profile, unless the caller gives its
 * own message connection or profiles.
 */
public class MuxJmxmpConnector extends JMXMPConnector {
	private static final long serialVersionUID = 1L;

	private final JMXServiceURL address;

	public MuxJmxmpConnector(JMXServiceURL address) throws IOException {
		super(address);
		this.address = address;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void connect(Map env) throws IOException {
		// The caller's map is copied, not changed, and a null env is treated as empty.
		Map<String, Object> map = new HashMap<String, Object>();
		if (env != null) {
			map.putAll(env);
		}
		if (!map.containsKey("jmx.remote.profiles")) {
			map.put("jmx.remote.profiles", "SASL/PLAIN");
		}
		if (!map.containsKey("jmx.remote.message.connection")) {
			// The muxer socket is opened here, before super.connect, and only when the caller gave
			// no message connection of its own.
			map.put("jmx.remote.message.connection", new SocketConnection(
				new MuxSocket(address.getHost(), address.getPort(), "jmxmp")));
		}
		super.connect(map);
	}
}
