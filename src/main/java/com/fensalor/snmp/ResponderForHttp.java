/*
 * Answers SNMP get and get-next requests for a single web service MBean. It maps the OID's
 * attribute number onto ATTRIBUTE_NAMES and reads that attribute over JMX. get checks the OID,
 * finds the MBean through a wildcard ObjectName and returns the value or an error string. getNext
 * reuses get, and getNextOID steps through attribute numbers 1 to 6.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ResponderForHttp extends ResponderAbstract {
	private static String[] ATTRIBUTE_NAMES = { "ConnectionCount",
			"MaxConnectionCount", "HitCount", "StartTime", "BytesTransfered",
			"StateString"
	};

	private static MBeanServer server = Config.getMBeanServer();

	@Override
	public Object get(CommandResponderEvent aEvent, OID oid) {
		OIDObject obj = getOIDObject(oid);
		Object result = "ERROR";
		if (obj.getOIDRealLen() != 11)
			return Null.noSuchObject.getSyntaxString();

		// single object
		try {
			String objectNameStr = "fensalor:name=Web,j2eeType=Service,*";

			ObjectName objName = JmxHelper.searchUniqueObjectName(server,
					objectNameStr);

			if (obj.getType() == OPERATION_ATT) {
				// Attribute numbers are 1-based, so 1 reads ConnectionCount and 6 reads
				// StateString; 0 or 7 throws ArrayIndexOutOfBoundsException, which the catch below
				// turns into "ERROR".
				String attName = ATTRIBUTE_NAMES[obj.getAttribute() - 1];
				result = JmxHelper.getAttributeValue(server, objName, attName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		return result;
	}

	@Override
	public Object getNext(CommandResponderEvent aEvent, OID oid) {
		return get(aEvent, oid);
	}

	@Override
	public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {
		OID oid = getFirstOIDFromParent(oidStr);
		if (oid != null) {
			return oid;
		}

		int attNO = obj.getAttribute();
		if (attNO < ATTRIBUTE_NAMES.length) {
			// single object
			oids = new OIDObject(oids).increaseAttNO();
			return new OID(oids);
		}
		// Past the sixth attribute this responder gives no successor and returns null.
		return null;
	}
}
