/*
 * Runs an SNMP command responder as a server service. The attributes set through the setters are
 * read only when startService runs, so changes take effect on the next start. startService
 * resolves the address, picks a UDP or TCP transport, registers one message processing model for
 * the configured version, then wires a Snmp session to an SnmpResponder and starts listening.
 * stopService closes that session. Each setter sends an attribute change notification with the old
 * and new value.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.MessageDispatcher;
import com.fensalor.org.snmp4j.MessageDispatcherImpl;
import com.fensalor.org.snmp4j.Snmp;
import com.fensalor.org.snmp4j.TransportMapping;
import com.fensalor.org.snmp4j.mp.MPv1;
import com.fensalor.org.snmp4j.mp.MPv2c;
import com.fensalor.org.snmp4j.mp.MPv3;
import com.fensalor.org.snmp4j.mp.SnmpConstants;
import com.fensalor.org.snmp4j.security.AuthSHA;
import com.fensalor.org.snmp4j.security.PrivAES128;
import com.fensalor.org.snmp4j.security.SecurityProtocols;
import com.fensalor.org.snmp4j.security.USM;
import com.fensalor.org.snmp4j.security.UsmUser;
import com.fensalor.org.snmp4j.smi.OctetString;
import com.fensalor.org.snmp4j.smi.TcpAddress;
import com.fensalor.org.snmp4j.smi.UdpAddress;
import com.fensalor.org.snmp4j.transport.DefaultTcpTransportMapping;
import com.fensalor.org.snmp4j.transport.DefaultUdpTransportMapping;
import com.fensalor.service.Service;

import java.net.InetAddress;

/**
 * The SNMP agent: listens on Address:Port (TransportType udp or tcp) and answers requests through
 * SnmpResponder. Version is the snmp4j version number the agent speaks: 0 (v1), 1 (v2c) or 3 (v3,
 * with the user SecurityName, SHA authentication from AuthKey and AES-128 privacy from PrivKey;
 * EngineID is given in hex, for example 80:00:1a:e8:04:66).
 */
public class SnmpService extends Service implements SnmpServiceMBean {
	public static final String SERVICE_NAME = "Snmp";

	/**
	 * Defaults to snmp4j's standard command responder port constant.
	 */
	private int port = SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
	/**
	 * The wildcard address binds all local interfaces.
	 */
	private String address = "0.0.0.0";
	private int version = SnmpConstants.version2c;
	private String transportType = "udp";
	private String engineID;
	private String securityName;
	private String authKey;
	private String privKey;
	private String encoding = System.getProperty("file.encoding");
	/**
	 * Non-null only between a successful start and the next stop.
	 */
	private Snmp snmp;

	public SnmpService() {
		super(SERVICE_NAME);
	}

	@Override
	protected void startService() throws Exception {
		// Takes a host name or a literal address; an unknown host ends the start before any
		// transport is made.
		InetAddress inet = InetAddress.getByName(address);
		TransportMapping transport;
		// Compared ignoring case, so "TCP" works; any other value, null included, throws
		// SnmpException.
		if ("tcp".equalsIgnoreCase(transportType)) {
			transport = new DefaultTcpTransportMapping(new TcpAddress(inet, port));
		} else if ("udp".equalsIgnoreCase(transportType)) {
			transport = new DefaultUdpTransportMapping(new UdpAddress(inet, port));
		} else {
			throw new SnmpException("unknown transport type: " + transportType);
		}
		MessageDispatcher dispatcher = new MessageDispatcherImpl();
		// The dispatcher gets only the model for the configured version, e.g. version 1 adds MPv2c
		// alone.
		if (version == SnmpConstants.version1) {
			dispatcher.addMessageProcessingModel(new MPv1());
		} else if (version == SnmpConstants.version2c) {
			dispatcher.addMessageProcessingModel(new MPv2c());
		} else if (version == SnmpConstants.version3) {
			// Without an EngineID, MPv3 creates a local one; otherwise the hex string is parsed
			// into its bytes.
			OctetString id = new OctetString(engineID == null ? MPv3.createLocalEngineID()
					: OctetString.fromHexString(engineID).getValue());
			// The engine boots counter starts at 0.
			USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), id, 0);
			// Each key picks its own protocol: a null authKey leaves authentication unset and a
			// null privKey leaves privacy unset, so only AuthKey gives authentication without
			// privacy.
			usm.addUser(new UsmUser(new OctetString(securityName),
					authKey == null ? null : AuthSHA.ID, authKey == null ? null : new OctetString(authKey),
					privKey == null ? null : PrivAES128.ID, privKey == null ? null : new OctetString(privKey)));
			dispatcher.addMessageProcessingModel(new MPv3(usm));
		} else {
			throw new SnmpException("unsupported SNMP version: " + version);
		}
		// The responder is added before listen so that requests never arrive without a handler.
		snmp = new Snmp(dispatcher, transport);
		snmp.addCommandResponder(new SnmpResponder(this));
		snmp.listen();
	}

	@Override
	protected void stopService() throws Exception {
		if (snmp != null) {
			// The finally block clears snmp even when close throws, so a later stop does not close
			// the session again.
			try {
				snmp.close();
			} finally {
				snmp = null;
			}
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// Only the field changes; a running listener keeps its old port until the service
		// restarts.
		int oldValue = this.port;
		this.port = port;
		sendAttributeChangeNotification("Port", "java.lang.Integer", oldValue, port);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String host) {
		String oldValue = address;
		address = host;
		sendAttributeChangeNotification("Address", "java.lang.String", oldValue, host);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		int oldValue = this.version;
		this.version = version;
		sendAttributeChangeNotification("Version", "java.lang.Integer", oldValue, version);
	}

	public String getTransportType() {
		return transportType;
	}

	public void setTransportType(String transportType) {
		String oldValue = this.transportType;
		this.transportType = transportType;
		sendAttributeChangeNotification("TransportType", "java.lang.String", oldValue, transportType);
	}

	public String getEngineID() {
		return engineID;
	}

	public void setEngineID(String engineID) {
		String oldValue = this.engineID;
		this.engineID = engineID;
		sendAttributeChangeNotification("EngineID", "java.lang.String", oldValue, engineID);
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String name) {
		String oldValue = securityName;
		securityName = name;
		sendAttributeChangeNotification("SecurityName", "java.lang.String", oldValue, name);
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		String oldValue = this.authKey;
		this.authKey = authKey;
		sendAttributeChangeNotification("AuthKey", "java.lang.String", oldValue, authKey);
	}

	public String getPrivKey() {
		return privKey;
	}

	public void setPrivKey(String privKey) {
		String oldValue = this.privKey;
		this.privKey = privKey;
		sendAttributeChangeNotification("PrivKey", "java.lang.String", oldValue, privKey);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		String oldValue = this.encoding;
		this.encoding = encoding;
		sendAttributeChangeNotification("Encoding", "java.lang.String", oldValue, encoding);
	}
}
