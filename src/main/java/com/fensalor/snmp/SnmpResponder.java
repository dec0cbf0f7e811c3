/*
 * Answers SNMP GET, GETNEXT and GETBULK requests by routing each variable binding's OID, by its
 * string prefix, to one of a fixed table of Responder objects. Each value a Responder returns is
 * converted with JmxHelper.toSnmpDataObject using the configured encoding, and the reply goes back
 * as a RESPONSE PDU through the event's message dispatcher. When a security name is configured,
 * requests carrying any other name are dropped with no reply. For next-style requests, one
 * Responder computes the successor OID, and the Responder that owns that successor then supplies
 * its value.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponder;
import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.MessageException;
import com.fensalor.org.snmp4j.PDU;
import com.fensalor.org.snmp4j.mp.StateReference;
import com.fensalor.org.snmp4j.mp.StatusInformation;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.org.snmp4j.smi.VariableBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SnmpResponder implements CommandResponder {
	private final static String FENSALOR_PREFIX = "1.3.6.1.4.1.6888";
	private static final String FENSALOR_AAS_PREFIX = "1.3.6.1.4.1.6888.1";
	private static final String JVM_OID_PREFIX = FENSALOR_AAS_PREFIX + ".1";
	private static final String POOL_OID_PREFIX = FENSALOR_AAS_PREFIX + ".2";
	private static final String OTHER_OID_PREFIX = FENSALOR_AAS_PREFIX + ".3";
	private static final String OTHER_OID_PREFIX_HTTP = OTHER_OID_PREFIX + ".1";
	private static final String OTHER_OID_PREFIX_JTA = OTHER_OID_PREFIX + ".2";
	private static final String OTHER_OID_PREFIX_LIC = OTHER_OID_PREFIX + ".3";
	private static final String OTHER_OID_PREFIX_WEBCONN = OTHER_OID_PREFIX + ".4";
	private static final String APP2_OID_PREFIX = FENSALOR_AAS_PREFIX + ".4";
	private static final String APP_OID_PREFIX = FENSALOR_PREFIX + ".4";
	private static final String DS_OID_PREFIX = FENSALOR_PREFIX + ".5";
	private static final String DS2_OID_PREFIX = FENSALOR_AAS_PREFIX + ".5";
	private static final String JVM_OID_PREFIX_DOT = JVM_OID_PREFIX + ".";
	private static final String POOL_OID_PREFIX_DOT = POOL_OID_PREFIX + ".";
	private static final String OTHER_OID_PREFIX_DOT = OTHER_OID_PREFIX + ".";
	private static final String OTHER_OID_PREFIX_HTTP_DOT = OTHER_OID_PREFIX_HTTP + ".";
	private static final String OTHER_OID_PREFIX_JTA_DOT = OTHER_OID_PREFIX_JTA + ".";
	private static final String OTHER_OID_PREFIX_LIC_DOT = OTHER_OID_PREFIX_LIC + ".";
	private static final String OTHER_OID_PREFIX_WEBCONN_DOT = OTHER_OID_PREFIX_WEBCONN + ".";
	private static final String APP_OID_PREFIX_DOT = APP_OID_PREFIX + ".";
	private static final String APP2_OID_PREFIX_DOT = APP2_OID_PREFIX + ".";
	private static final String DS_OID_PREFIX_DOT = DS_OID_PREFIX + ".";
	private static final String DS2_OID_PREFIX_DOT = DS2_OID_PREFIX + ".";
	/**
	 * Static table shared by every instance. The static block fills indices 0 to 10, and these are
	 * the only slots the two lookup methods return.
	 */
	private static Responder[] responder = new Responder[15];
	/**
	 * When null, processPdu accepts any community or security name.
	 */
	private String securityName = null;
	private String encoding = null;

	static {
		responder[0] = new ResponderForJVM();
		responder[1] = new ResponderForThreadPool();
		responder[2] = new ResponderForMux();
		responder[3] = new ResponderForJTA();
		responder[4] = new ResponderForLic();
		responder[5] = new ResponderForHttp();
		responder[6] = new ResponderForApp();
		responder[7] = new ResponderForDS();
		responder[8] = new ResponderForDS2();
		responder[9] = new ResponderForError();
		responder[10] = new ResponderForApp2();
	}

	public SnmpResponder(SnmpService service) {
		this.securityName = service.getSecurityName();
		this.encoding = service.getEncoding();
	}

	/**
	 * Routes an exact OID for GET. Each prefix is tested with its trailing dot, so ...6888.1.10
	 * does not match ...6888.1.1. A bare subtree root such as 1.3.6.1.4.1.6888.1.1 matches nothing
	 * and falls to responder[9]. For example, 1.3.6.1.4.1.6888.1.3.2.5 matches the .3.2 prefix and
	 * gets responder[3].
	 */
	private Responder getResponder(OID oid) {
		String tmp = oid.toString();
		if (tmp.startsWith(JVM_OID_PREFIX_DOT)) {
			return responder[0];
		}
		if (tmp.startsWith(POOL_OID_PREFIX_DOT)) {
			return responder[1];
		}
		if (tmp.startsWith(OTHER_OID_PREFIX_HTTP_DOT)) {
			return responder[2];
		}
		if (tmp.startsWith(OTHER_OID_PREFIX_JTA_DOT)) {
			return responder[3];
		}
		if (tmp.startsWith(OTHER_OID_PREFIX_LIC_DOT)) {
			return responder[4];
		}
		if (tmp.startsWith(OTHER_OID_PREFIX_WEBCONN_DOT)) {
			return responder[5];
		}

		if (tmp.startsWith(APP_OID_PREFIX_DOT)) {
			return responder[6];
		}

		if (tmp.startsWith(DS_OID_PREFIX_DOT)) {
			return responder[7];
		}

		if (tmp.startsWith(DS2_OID_PREFIX_DOT)) {
			return responder[8];
		}
		if (tmp.startsWith(APP2_OID_PREFIX_DOT)) {
			return responder[10];
		}
		return responder[9];
	}

	/**
	 * Routes for walks. Unlike getResponder, it also accepts subtree roots and both enterprise
	 * roots, so a walk from 1.3.6.1.4.1.6888 or ...6888.1 starts in responder[0].
	 */
	private Responder getNextResponder(OID oid) {
		String tmp = oid.toString();
		if (tmp.equals(FENSALOR_PREFIX) || tmp.equals(FENSALOR_AAS_PREFIX)
				|| tmp.equals(JVM_OID_PREFIX) || (tmp.startsWith(JVM_OID_PREFIX_DOT))) {
			return responder[0];
		}
		if (tmp.equals(POOL_OID_PREFIX) || (tmp.startsWith(POOL_OID_PREFIX_DOT))) {
			return responder[1];
		}
		if (tmp.equals(OTHER_OID_PREFIX) || (tmp.startsWith(OTHER_OID_PREFIX_DOT))) {
			if (tmp.equals(OTHER_OID_PREFIX_HTTP)
					|| (tmp.startsWith(OTHER_OID_PREFIX_HTTP_DOT))) {
				return responder[2];
			}
			if (tmp.equals(OTHER_OID_PREFIX_JTA)
					|| (tmp.startsWith(OTHER_OID_PREFIX_JTA_DOT))) {
				return responder[3];
			}
			if (tmp.equals(OTHER_OID_PREFIX_LIC)
					|| (tmp.startsWith(OTHER_OID_PREFIX_LIC_DOT))) {
				return responder[4];
			}
			if (tmp.equals(OTHER_OID_PREFIX_WEBCONN)
					|| (tmp.startsWith(OTHER_OID_PREFIX_WEBCONN_DOT))) {
				return responder[5];
			}
			// Any other OID under .3 goes to responder[2]. This covers .3 itself and an unknown
			// arc such as ...6888.1.3.9.1.
			return responder[2];
		}

		if (tmp.equals(APP_OID_PREFIX) || (tmp.startsWith(APP_OID_PREFIX_DOT))) {
			return responder[6];
		}
		if (tmp.equals(DS_OID_PREFIX) || (tmp.startsWith(DS_OID_PREFIX_DOT))) {
			return responder[7];
		}
		if (tmp.equals(DS2_OID_PREFIX) || (tmp.startsWith(DS2_OID_PREFIX_DOT))) {
			return responder[8];
		}
		if (tmp.equals(APP2_OID_PREFIX) || (tmp.startsWith(APP2_OID_PREFIX_DOT))) {
			return responder[10];
		}

		return responder[9];
	}

	/**
	 * Only GET, GETNEXT and GETBULK are handled. Any other PDU type receives no response.
	 */
	public void processPdu(CommandResponderEvent aEvent) {
		// The raw security name bytes are decoded with the platform default charset before the
		// comparison.
		String vCommunityName = new String(aEvent.getSecurityName());
		if ((securityName != null) && (!securityName.equals(vCommunityName))) {
			return;
		}
		PDU vPDU = aEvent.getPDU();
		if (vPDU == null) {
			System.out.println("Null pdu");
		} else {
			switch (vPDU.getType()) {
			case PDU.GET:
				doGet(aEvent);
				break;
			case PDU.GETNEXT:
				doGetNext(aEvent);
				break;
			case PDU.GETBULK:
				doGetBulk(aEvent);
				break;
			}
		}

	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Fills each binding's value in place and sends the request PDU itself back, so the request ID
	 * and OIDs are kept unchanged.
	 */
	private void doGet(CommandResponderEvent aEvent) {
		PDU vPDU = aEvent.getPDU();
		Vector<? extends VariableBinding> vars = vPDU.getVariableBindings();
		int size = vars.size();
		for (int i = 0; i < size; i++) {
			VariableBinding v = vars.get(i);
			Responder res = getResponder(v.getOid());
			Object obj = res.get(aEvent, v.getOid());
			v.setVariable(JmxHelper.toSnmpDataObject(obj, getEncoding()));
			vPDU.set(i, v);
		}
		StatusInformation statusInformation = new StatusInformation();
		StateReference ref = aEvent.getStateReference();
		try {
			// The type must be switched to RESPONSE before dispatch, because the PDU object is
			// still the incoming GET.
			vPDU.setType(PDU.RESPONSE);
			aEvent.getMessageDispatcher().returnResponsePdu(aEvent.getMessageProcessingModel(),
					aEvent.getSecurityModel(), aEvent.getSecurityName(),
					aEvent.getSecurityLevel(), vPDU, aEvent.getMaxSizeResponsePDU(), ref, statusInformation);
		} catch (MessageException vException) {
			// A send failure is only printed, and the manager gets no reply.
			System.out.println(vException);
		}

	}

	private void doGetNext(CommandResponderEvent aEvent) {
		PDU vPDU = aEvent.getPDU();
		Vector<? extends VariableBinding> vars = vPDU.getVariableBindings();
		int size = vars.size();
		for (int i = 0; i < size; i++) {
			VariableBinding v = vars.get(i);
			Responder res = getNextResponder(v.getOid());
			// The successor can lie in a different subtree from the requested OID. That is why the
			// Responder is looked up again for nextOID before its value is fetched.
			OID nextOID = res.getNextOID(v.getOid());

			if (nextOID != null) {
				res = getNextResponder(nextOID);
				Object obj = res.getNext(aEvent, nextOID);
				v.setOid(nextOID);
				v.setVariable(JmxHelper.toSnmpDataObject(obj, getEncoding()));

			} else {
				// When there is no successor, the binding keeps its requested OID and carries
				// endOfMibView instead.
				v.setVariable(Null.endOfMibView);
			}
			vPDU.set(i, v);
		}
		StatusInformation statusInformation = new StatusInformation();
		StateReference ref = aEvent.getStateReference();
		try {
			vPDU.setType(PDU.RESPONSE);
			aEvent.getMessageDispatcher().returnResponsePdu(aEvent.getMessageProcessingModel(),
					aEvent.getSecurityModel(), aEvent.getSecurityName(),
					aEvent.getSecurityLevel(), vPDU, aEvent.getMaxSizeResponsePDU(), ref, statusInformation);
		} catch (MessageException vException) {
			System.out.println(vException);
		}

	}

	/**
	 * Builds a fresh response PDU. The first nonRep bindings are answered once, like GETNEXT. The
	 * remaining bindings are stepped forward together for up to maxRep rounds.
	 */
	private void doGetBulk(CommandResponderEvent aEvent) {
		PDU vPDU = aEvent.getPDU();
		Vector<? extends VariableBinding> vars = vPDU.getVariableBindings();
		int size = vars.size();
		// Clamped into the range 0 to size. With 3 bindings, nonRepeaters 5 becomes 3 and -1
		// becomes 0.
		int nonRep = Math.min(Math.max(vPDU.getNonRepeaters(), 0), size);
		// A negative value becomes 0, in which case only the non-repeaters are answered.
		int maxRep = Math.max(vPDU.getMaxRepetitions(), 0);
		int maxSize = aEvent.getMaxSizeResponsePDU();

		PDU resultPDU = new PDU();
		// The request ID is copied so the manager can match this new PDU to its request.
		resultPDU.setRequestID(vPDU.getRequestID());
		for (int non_i = 0; non_i < nonRep; non_i++) {
			VariableBinding v = vars.get(non_i);
			Responder res = getNextResponder(v.getOid());
			OID nextOID = res.getNextOID(v.getOid());

			if (nextOID != null) {
				res = getNextResponder(nextOID);
				Object obj = res.getNext(aEvent, nextOID);
				v.setOid(nextOID);
				v.setVariable(JmxHelper.toSnmpDataObject(obj, getEncoding()));

			} else {
				v.setVariable(Null.endOfMibView);
			}
			resultPDU.add(v);
		}

		// Holds the current cursor OID for each repeating column, indexed by i - nonRep. A null
		// entry marks a column that has reached the end of the view.
		List<com.fensalor.org.snmp4j.smi.OID> vbList = new ArrayList<com.fensalor.org.snmp4j.smi.OID>();
		for (int i = nonRep; i < size; i++) {
			VariableBinding v = vars.get(i);
			vbList.add(i - nonRep, v.getOid());
		}

		// Each round appends one binding per still-active column. With 2 repeaters and maxRep 3,
		// at most 6 bindings are added.
		for (int max_i = 0; max_i < maxRep; max_i++) {
			boolean remaining = false;
			for (int i = nonRep; i < size; i++) {
				OID oid = vbList.get(i - nonRep);
				if (oid != null) {
					remaining = true;
					Responder res = getNextResponder(oid);
					OID nextOID = res.getNextOID(oid);
					VariableBinding vb = new VariableBinding();
					if (nextOID != null) {

						res = getNextResponder(nextOID);
						Object obj = res.getNext(aEvent, nextOID);
						vb.setOid(nextOID);
						vb.setVariable(JmxHelper.toSnmpDataObject(obj, getEncoding()));
					} else {
						// An exhausted column reports endOfMibView at the last OID it had reached.
						vb.setOid(vbList.get(i - nonRep));
						vb.setVariable(Null.endOfMibView);
					}
					// Stores null once the column is exhausted, so later rounds skip it and add
					// nothing for it.
					vbList.set(i - nonRep, nextOID);
					resultPDU.add(vb);
				}
			}
			// Stops when every column is exhausted, or when maxSize is positive and the encoded
			// length has reached it. The size is checked only after a full round, so the PDU can
			// overshoot the limit by that round.
			if (!remaining || (maxSize > 0 && resultPDU.getBERLength() >= maxSize)) {
				break;
			}
		}
		StatusInformation statusInformation = new StatusInformation();
		StateReference ref = aEvent.getStateReference();
		try {
			resultPDU.setType((PDU.RESPONSE));
			// The event's PDU is replaced by the result, so later readers of the event see the
			// response rather than the request.
			aEvent.setPDU(resultPDU);
			aEvent.getMessageDispatcher().returnResponsePdu(aEvent.getMessageProcessingModel(),
					aEvent.getSecurityModel(), aEvent.getSecurityName(),
					aEvent.getSecurityLevel(), resultPDU, aEvent.getMaxSizeResponsePDU(), ref, statusInformation);
		} catch (MessageException vException) {
			System.out.println(vException);
		}

	}
}
