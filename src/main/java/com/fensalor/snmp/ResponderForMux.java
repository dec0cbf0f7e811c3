/*
 * Serves SNMP get and get-next for the Muxer service MBean, mapping attribute numbers 1 to 10 onto
 * ATTRIBUTE_NAMES and returning the JMX value. getNextOID first defers to getFirstOIDFromParent
 * and then advances the attribute number. After attribute 10 it continues at a fixed OID outside
 * this table.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ResponderForMux extends ResponderAbstract {
    private static String[] ATTRIBUTE_NAMES = { 
        "Port", "Backlog", "MaxWaitingClients", "WaitingClientTimeout", 
        "SSLEnabled", "SecurePort", "NeedClientAuth", "MutualAuthPort", 
        "Timeout", "StateString" // 10
    };

    private static MBeanServer server = Config.getMBeanServer();  

    @Override
    public Object get(CommandResponderEvent aEvent, OID oid) {
        OIDObject obj = getOIDObject(oid);
        Object result = "ERROR";
        // An OID that fails the length check never reaches JMX and gets the noSuchObject syntax
        // string.
        if(obj.getOIDRealLen() != 11) return Null.noSuchObject.getSyntaxString();

        //single object
        try {
            String objectNameStr = "fensalor:name=Muxer,j2eeType=Service,*";
            // searchUniqueObjectName resolves the wildcard pattern; if it throws, the catch below
            // yields "ERROR".
            ObjectName objName = JmxHelper.searchUniqueObjectName(server, objectNameStr);
            
            if(obj.getType() == OPERATION_ATT) {
                // Attribute 5 reads SSLEnabled; a number outside 1 to 10 throws and ends as
                // "ERROR".
                String attName = ATTRIBUTE_NAMES[obj.getAttribute() - 1];
                result = JmxHelper.getAttributeValue(server, objName, attName);
            }
            
        } catch (Exception e){
            e.printStackTrace();
            result = "ERROR";
        }
        return result;
    }
    
    @Override
    public Object getNext(CommandResponderEvent aEvent, OID oid) {
        // Returns the value at the given OID itself; choosing the successor OID is left to
        // getNextOID.
        return get(aEvent, oid);
    }
       
    @Override
    public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {
        // A non-null OID from getFirstOIDFromParent takes precedence over the attribute walk
        // below.
        OID oid = getFirstOIDFromParent(oidStr);
        if( oid != null) {
            return  oid;
        }

        int attNO = obj.getAttribute();
        if(attNO < ATTRIBUTE_NAMES.length) {
            //single object
            oids = new OIDObject(oids).increaseAttNO();
            return new OID(oids);
        }
        return new OID("1.3.6.1.4.1.6888.1.3.2.1");
    }
}
