package com.fensalor.snmp;

import com.fensalor.logging.LogManager;
import com.fensalor.logging.SimpleFormatter;
import com.fensalor.org.snmp4j.CommunityTarget;
import com.fensalor.org.snmp4j.PDU;
import com.fensalor.org.snmp4j.Snmp;
import com.fensalor.org.snmp4j.TransportMapping;
import com.fensalor.org.snmp4j.event.ResponseEvent;
import com.fensalor.org.snmp4j.smi.Address;
import com.fensalor.org.snmp4j.smi.GenericAddress;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.org.snmp4j.smi.OctetString;
import com.fensalor.org.snmp4j.smi.VariableBinding;
import com.fensalor.org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A handler that sends the logs as SNMP traps.
 * <p>
 * This handler is configured by the following LogManager properties:
 * <ul>
 * <li>&lt;handler-name&gt;.level - Default is INFO.
 * <li>&lt;handler-name&gt;.filter - Default is null.
 * <li>&lt;handler-name&gt;.formatter - Default is SimpleFormatter.
 * <li>&lt;handler-name&gt;.address - The address of the SNMP receiver.
 * <li>&lt;handler-name&gt;.ip - The IP put in front of each message; defaults
 *     to a non-loopback address of the local host.
 * <li>&lt;handler-name&gt;.security - The community name.
 * <li>&lt;handler-name&gt;.timeout - The time-out in milliseconds. Default
 *     is 1000.
 * <li>&lt;handler-name&gt;.version - The SNMP version of the target. Default
 *     is 1.
 * <li>&lt;handler-name&gt;.encoding - The message encoding. Default is the
 *     platform encoding.
 * </ul>
 */
public class SnmpLogHandler extends Handler {
	/**
	 * Created by initComm; stays null if opening the UDP transport failed.
	 */
	private Snmp snmp = null;
	private String address = null;
	private String ipString = null;
	private String security = null;
	/**
	 * Parsed from the configured address; the address is read once, when the handler is built.
	 */
	private Address targetAddress = null;
	private int timeout = DEFAULT_TIMEOUT;
	private int version = DEFAULT_VERSION;

	/**
	 * Every trap carries the formatted log message as a single octet-string value under this OID.
	 */
	private static final OID oid = new OID("1.3.6.1.4.1.6888.6.1.1");



	private static String default_encoding = System.getProperty("file.encoding");
	private static int DEFAULT_TIMEOUT = 1000;
	private static int DEFAULT_VERSION = 1;

	/**
	 * Reads the handler properties, keyed by the class name, from the LogManager.
	 */
	private void configure() {
		LogManager manager = LogManager.getLogManager();
		String cname = getClass().getName();

		setLevel(manager.getLevelProperty(cname + ".level", Level.INFO));
		setFilter(manager.getFilterProperty(cname + ".filter", null));
		setFormatter(manager.getFormatterProperty(cname + ".formatter",
				new SimpleFormatter()));
		address = manager.getStringProperty(cname + ".address", null);
		String ip = manager.getStringProperty(cname + ".ip", null);
		security= manager.getStringProperty(cname + ".security", null);
		String timeoutStr = manager.getStringProperty(cname + ".timeout", null);
		String versionStr = manager.getStringProperty(cname + ".version", null);
		try {
			// A value that is not a number leaves the field at its initial 1000 and only prints
			// the error.
			timeout = timeoutStr == null ? DEFAULT_TIMEOUT : Integer
					.parseInt(timeoutStr);
		} catch (Exception ex) {
			System.out.println("SnmpLogHandler.timeout:" + ex.getMessage());
		}

		try {
			// A value that is not a number leaves the field at its initial version 1.
			version = versionStr == null ? DEFAULT_VERSION : Integer
					.parseInt(versionStr);
		} catch (Exception ex) {
			System.out.println("SnmpLogHandler.version:" + ex.getMessage());
		}
		try {
			if( ip == null) {
				String host = InetAddress.getLocalHost().getHostName();
				InetAddress[] inets = InetAddress.getAllByName(host);
				// Takes the last non-loopback address, but stops at the first one that contains
				// ':'.
				for (InetAddress inet : inets) {
					if (!inet.isLoopbackAddress()){
						ip = inet.getHostAddress();
						if(ip.indexOf(":") != -1) {
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("SnmpLogHandler.ip:" + ex.getMessage());
		}
		ipString = new StringBuffer("[").append(ip==null?"127.0.0.1":ip).append("]").toString();
		
		try {
			setEncoding(manager.getStringProperty(cname + ".encoding", default_encoding));
		} catch (Exception ex) {
			// An unsupported encoding falls back to the platform default; a second failure is
			// ignored.
			try { setEncoding(null); } catch (Exception ex2) {}
		}
	}

	/**
	 * Constructs an instance of the SnmpLogHandler.
	 *
	 */
	public SnmpLogHandler() {
		// Configuration must run first, because initComm parses the address it reads.
		configure();
		initComm();
	}

	/**
	 * Close the SNMP session.
	 */
	@Override
	public void close() throws SecurityException {
		if (snmp != null)
			try {
				snmp.close();
			} catch (IOException e) {
			}
	}

	/**
	 * Do nothing.
	 */
	@Override
	public void flush() {
	}

	/**
	 * Publish a LogRecord.
	 */
	@Override
	synchronized public void publish(LogRecord record) {
		if (!isLoggable(record))
			return;

		try {
			String msg = ipString + this.getFormatter().format(record);
			String encoding = this.getEncoding();
			byte[] messes = encoding == null ? msg.getBytes() : msg.getBytes(encoding);
			sendPDU(messes);
		} catch (Exception ex) {
			// Send failures go to the handler's ErrorManager and are never thrown to the logger.
			this.reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}
	
	/**
	 * Initialize appropriate communication channel.
	 * 
	 */
	private void initComm() {
		try {
			targetAddress = GenericAddress.parse(address);
			TransportMapping transport = new DefaultUdpTransportMapping();
			snmp = new Snmp(transport);
			// The transport must be listening before the session can send.
			transport.listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will send a message to the configured target address.
	 */
	private void sendPDU(byte[] msg) throws IOException {

		CommunityTarget target = new CommunityTarget();
		target.setAddress(targetAddress);
		// Retries and timeout only matter for PDUs that expect a response.
		target.setRetries(2);
		target.setTimeout(timeout);
		target.setVersion(version);
		if( security != null) {
			target.setCommunity(new OctetString(security));
		}

		PDU pdu = new PDU();
		pdu.add(new VariableBinding(oid, new OctetString(msg)));
		// The PDU is sent as a trap.
		pdu.setType(PDU.TRAP);

		ResponseEvent respEvnt = snmp.send(pdu, target);
		if (respEvnt != null && respEvnt.getResponse() != null) {
		}
	}
}
