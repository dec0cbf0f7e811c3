package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;

public class ResponderForError extends ResponderAbstract {

    @Override
    public Object get(CommandResponderEvent aEvent, OID oid) {
	// Every request here answers with the syntax string of noSuchObject, not with a value.
	return Null.noSuchObject.getSyntaxString();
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

}
