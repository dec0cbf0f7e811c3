package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.OID;

/**
  * 遍历所有应用级别
  *
  */
public class ResponderForAll extends ResponderAbstract{
	/**
	 * These two OIDs are the only ones getAllOIDs hands out, and callers get this same array, not
	 * a copy.
	 */
	private static OID[] allOids = {new OID("1.3.6.1.4.1.6888.1.1.1.1"),
									new OID("1.3.6.1.4.1.6888.1.1.1.2")}; 

    @Override
    public Object get(CommandResponderEvent aEvent, OID oid){
		// Every lookup through this responder yields null.
		return null;
    }    
    
	@Override
	public Object getNext(CommandResponderEvent aEvent, OID oid) {
		return get(aEvent,oid);
	}

	@Override
	public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {
		// No object follows here, so the walk ends (endOfMibView) instead of repeating the OID.
		return null;
	}

	public static OID[] getAllOIDs(){
		return allOids;		
	}
}
