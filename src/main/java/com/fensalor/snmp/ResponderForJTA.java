/*
 * Serves SNMP get and get-next for the transaction service MBean. An OID whose attribute number
 * picks one of the 14 names in ATTRIBUTE_NAMES is answered with that JMX attribute's value.
 * getNextOID walks the attribute numbers upward and, after the last one, hands the walk on to a
 * fixed OID outside this table.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ResponderForJTA extends ResponderAbstract {
    private static String[] ATTRIBUTE_NAMES = { 
        "DefaultTimeout", "EnableTxLog", "HeuristicDecision", "RetryTimeout", 
        "RetryInterval", "TxServerID", "ActiveCount", "CommittedCount", 
        "RolledbackCount", "TimedOutCount", "TotalTransactionTime", "TransactionCount", 
        "AverageTransactionTime", "StateString" // 14
    };

    /**
     * Looked up once when the class is initialized and shared by every call.
     */
    private static MBeanServer server = Config.getMBeanServer();  

    @Override
    public Object get(CommandResponderEvent aEvent, OID oid) {
        OIDObject obj = getOIDObject(oid);
        Object result = "ERROR";
        // Any OID whose getOIDRealLen() is not 11 is rejected with the noSuchObject syntax string
        // rather than an exception.
        if(obj.getOIDRealLen() != 11) return Null.noSuchObject.getSyntaxString();

        //single object
        try {
            String objectNameStr = "fensalor:name=Transaction,j2eeType=Service,*";
            
            ObjectName objName = JmxHelper.searchUniqueObjectName(server, objectNameStr);
            
            if(obj.getType() == OPERATION_ATT) {
                // Attribute number 14 reads StateString; a number outside 1 to 14 throws, and the
                // catch returns "ERROR".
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
        // Returns the value at the given OID itself; picking the successor OID is left to
        // getNextOID.
        return get(aEvent, oid);
    }
       
    @Override
    public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {
        OID oid = getFirstOIDFromParent(oidStr);
        if(  oid != null) {
            return  oid;
        }

        int attNO = obj.getAttribute();
        if(attNO < ATTRIBUTE_NAMES.length) {
            oids = new OIDObject(oids).increaseAttNO();
            return new OID(oids);
        }
        return new OID("1.3.6.1.4.1.6888.1.3.3.1");
    }
}
