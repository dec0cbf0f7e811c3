/*
 * Base for SNMP responders. It parses requested OIDs into OIDObject instances through a small
 * shared cache and leaves the choice of the following OID to subclasses. getFirstOIDFromParent
 * maps a dotted group OID to the first entry under it from a fixed table, or returns null.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.smi.OID;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SNMP Agent<br>
 * 返回MBean相关信息.
 */
public abstract class ResponderAbstract implements Responder{
	
	private static final int CACHE_SIZE = 30;
	
	/**
	 * Static, so one cache serves every subclass and instance. Access order plus removeEldestEntry
	 * make it least-recently-used: the 31st distinct OID evicts the one unused longest. The
	 * synchronized wrapper guards single calls only.
	 */
	private static Map<OID, OIDObject> cacheMap = Collections.synchronizedMap(
			new LinkedHashMap<OID, OIDObject>(CACHE_SIZE, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<OID, OIDObject> eldest) {
					return size() > CACHE_SIZE;
				}
			});
	
	public  OIDObject getOIDObject(OID oid){
		// Lookup and insert are separate calls, so two threads that miss together may each build
		// an OIDObject, and the later put wins. An OID shorter than three components before a
		// trailing 0 throws IllegalArgumentException here.
		OIDObject ob = cacheMap.get(oid);
		if(ob == null){
			ob = new OIDObject(oid.getValue());
			cacheMap.put(oid, ob);
		}
		return ob;
	}
	
	@Override
	public OID getNextOID(OID oid) {
		OIDObject ob = getOIDObject(oid);
		int[] tmp = oid.getValue();
		// The subclass gets a separate copy it may change, distinct from the array handed to the
		// cached OIDObject.
		int[] tmp2 = Arrays.copyOf(tmp, tmp.length);
		return getNextOID(ob, tmp2, oid.toString());
	}

	
	public OID getFirstOIDFromParent(String parentOID){
		// Matching is on exact dotted text with no parsing, so "1.3.6.1.4.1.6888" and
		// "1.3.6.1.4.1.6888.1" both give the first entry of group 1.1.
		if(parentOID.equals("1.3.6.1.4.1.6888") || parentOID.equals("1.3.6.1.4.1.6888.1")){
			return new OID("1.3.6.1.4.1.6888.1.1.1.1");
		}
		// In groups 1.1 to 1.3, a group or listed subgroup, with or without a trailing .0, maps to
		// its first entry. For example, ...1.1.4.0 gives ...1.1.4.1 and ...1.2 gives ...1.2.1.1,
		// while an unlisted ...1.1.9 falls through to null.
		if(parentOID.equals("1.3.6.1.4.1.6888.1.1") || parentOID.startsWith("1.3.6.1.4.1.6888.1.1.")){
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1") || parentOID.equals("1.3.6.1.4.1.6888.1.1.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.1.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.1") || parentOID.equals("1.3.6.1.4.1.6888.1.1.1.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.1.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.2") || parentOID.equals("1.3.6.1.4.1.6888.1.1.2.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.2.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.3") || parentOID.equals("1.3.6.1.4.1.6888.1.1.3.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.3.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.4") || parentOID.equals("1.3.6.1.4.1.6888.1.1.4.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.4.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.5") || parentOID.equals("1.3.6.1.4.1.6888.1.1.5.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.5.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.6") || parentOID.equals("1.3.6.1.4.1.6888.1.1.6.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.6.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.7") || parentOID.equals("1.3.6.1.4.1.6888.1.1.7.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.7.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.1.8") || parentOID.equals("1.3.6.1.4.1.6888.1.1.8.0"))
				return new OID("1.3.6.1.4.1.6888.1.1.8.1");
		}
		
		if(parentOID.equals("1.3.6.1.4.1.6888.1.2") || parentOID.startsWith("1.3.6.1.4.1.6888.1.2.")){
			if(parentOID.equals("1.3.6.1.4.1.6888.1.2") || parentOID.equals("1.3.6.1.4.1.6888.1.2.0"))
				return new OID("1.3.6.1.4.1.6888.1.2.1.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.2.1") || parentOID.equals("1.3.6.1.4.1.6888.1.2.1.0"))
				return new OID("1.3.6.1.4.1.6888.1.2.1.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.2.2") || parentOID.equals("1.3.6.1.4.1.6888.1.2.2.0"))
				return new OID("1.3.6.1.4.1.6888.1.2.2.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.2.3") || parentOID.equals("1.3.6.1.4.1.6888.1.2.3.0"))
				return new OID("1.3.6.1.4.1.6888.1.2.3.1");
			
			if(parentOID.equals("1.3.6.1.4.1.6888.1.2.4") || parentOID.equals("1.3.6.1.4.1.6888.1.2.4.0"))
				return new OID("1.3.6.1.4.1.6888.1.2.4.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.2.5") || parentOID.equals("1.3.6.1.4.1.6888.1.2.5.0"))
				return new OID("1.3.6.1.4.1.6888.1.2.5.1");
		}

		if(parentOID.equals("1.3.6.1.4.1.6888.1.3") || parentOID.startsWith("1.3.6.1.4.1.6888.1.3.")){
			if(parentOID.equals("1.3.6.1.4.1.6888.1.3") || parentOID.equals("1.3.6.1.4.1.6888.1.3.0"))
				return new OID("1.3.6.1.4.1.6888.1.3.1.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.3.1") || parentOID.equals("1.3.6.1.4.1.6888.1.3.1.0"))
				return new OID("1.3.6.1.4.1.6888.1.3.1.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.3.2") || parentOID.equals("1.3.6.1.4.1.6888.1.3.2.0"))
				return new OID("1.3.6.1.4.1.6888.1.3.2.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.3.3") || parentOID.equals("1.3.6.1.4.1.6888.1.3.3.0"))
				return new OID("1.3.6.1.4.1.6888.1.3.3.1");
			if(parentOID.equals("1.3.6.1.4.1.6888.1.3.4") || parentOID.equals("1.3.6.1.4.1.6888.1.3.4.0"))
				return new OID("1.3.6.1.4.1.6888.1.3.4.1");
		}
		
		//1.3.6.1.4.1.6888.1.5.
		if(parentOID.equals("1.3.6.1.4.1.6888.1.5") || parentOID.startsWith("1.3.6.1.4.1.6888.1.5.0")){
			return new OID("1.3.6.1.4.1.6888.1.5.1.1");
		}else if(parentOID.startsWith("1.3.6.1.4.1.6888.1.5.")){
			//1.3.6.1.4.1.6888.1.5.1.1
			String tmp = parentOID.substring("1.3.6.1.4.1.6888.1.5.".length());
			// Groups 1.5 and 1.4 parse the rest of the text instead of listing subgroups. A single
			// remaining number, as in ...1.5.3, gets .1 appended.
			if(tmp.indexOf(".") < 0){
				return new OID(parentOID + ".1");
			}
			String[] tmps = tmp.split("\\.");  
			// With more numbers, only a second number of 0 is handled, so ...1.5.3.0 gives
			// ...1.5.3.1; ...1.5.3.2 matches nothing later and ends at null.
			if(tmps[1].equals("0")){
				return new OID("1.3.6.1.4.1.6888.1.5." + tmps[0] + ".1");
			}
		}
		
		
		//1.3.6.1.4.1.6888.1.4.1.1
		if(parentOID.equals("1.3.6.1.4.1.6888.1.4") || parentOID.startsWith("1.3.6.1.4.1.6888.1.4.0")){
			return new OID("1.3.6.1.4.1.6888.1.4.1.1");
		}else if(parentOID.startsWith("1.3.6.1.4.1.6888.1.4.")){
			//1.3.6.1.4.1.6888.1.4.1.1
			String tmp = parentOID.substring("1.3.6.1.4.1.6888.1.4.".length());
			if(tmp.indexOf(".") < 0){
				// Same parsing as for group 1.5: ...1.4.2 and ...1.4.2.0 both give ...1.4.2.1.
				return new OID(parentOID + ".1");
			}
			String[] tmps = tmp.split("\\.");  
			if(tmps[1].equals("0")){
				return new OID("1.3.6.1.4.1.6888.1.4." + tmps[0] + ".1");
			}
		}

		// null covers OIDs outside every group and entries already below the first level, so
		// callers must handle it.
		return null;
	}
	
	
	/**
	 * ob is the possibly cached parse of the request, tmp a writable copy of its numbers, and s
	 * its dotted text.
	 */
	abstract public OID getNextOID(OIDObject ob, int[] tmp, String s);
	
	

}
