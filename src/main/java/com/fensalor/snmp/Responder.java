/*
 * Contract for SNMP request handlers: get answers a Get for an OID, getNext answers a Get-Next,
 * and getNextOID returns the OID that follows. The int constants code operation kinds and J2EE
 * archive types.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.OID;

/**
 * SNMP Agent<br>
 * 返回MBean相关信息.
 */
public interface Responder {

	static final String ERROR = "ERROR";
	
	/*
	 * attribute type
	 */
	static final int OPERATION_ATT = 1;
	
	/*
	 * method type
	 */
	static final int OPERATION_METHOD = 2;
	
	static final int J2EETYPE_WAR = 1;
	static final int J2EETYPE_EJB = 2;
	static final int J2EETYPE_RAR = 3;
	static final int J2EETYPE_CAR = 4;

	public Object get(CommandResponderEvent event, OID oid);
	
	/**
	 * 处理Get-Next请求
	 * @param event
	 * @param oid
	 * @return
	 */
	public Object getNext(CommandResponderEvent event, OID oid);
	
	public OID getNextOID(OID oid);
	
}
