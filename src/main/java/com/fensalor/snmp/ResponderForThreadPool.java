/*
 * Serves SNMP get and get-next for thread pool MBeans. The OID's category number picks a pool name
 * from POOL_NAMES, and its attribute number picks one of 13 attribute names shared by all pools.
 * getNextOID walks every attribute of a pool, moves to the next pool, and after the fifth pool
 * continues at a fixed OID outside this table.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ResponderForThreadPool extends ResponderAbstract {
    // POOL_NAMES.length is the last category number: 5 
    private static String[] POOL_NAMES = {
    "HTTPHandler", "MuxHandler", "default", "MQHandler", "ORBWorker",
    };
    
    private static String[] ATTRIBUTE_NAMES = { 
        "IdleTimeout", "MaxQueueSize", "MaxSpareThreads", "MinSpareThreads",
    	"MaxThreads", "BusyThreadCount", "CurrentThreadCount", "MaxBusyThreadCount",
    	"MaxThreadCount", "CreateCount", "AvailableThreadCount", "DestroyCount",
        "StateString" // 13
    };
    
    @Override
    public Object get(CommandResponderEvent aEvent, OID oid) {
        OIDObject obj = getOIDObject(oid);
        Object result = "ERROR";
        if(obj.getOIDRealLen() != 11) return Null.noSuchObject.getSyntaxString();
        
        try {            
            // Category 2, for example, builds "fensalor:service=ThreadPool,name=MuxHandler,*"; a
            // category outside 1 to 5 throws and ends as "ERROR".
            String objectNameStr = "fensalor:service=ThreadPool,name=" + POOL_NAMES[obj.getCategory() - 1] + ",*";
            // Unlike the other responders, this one fetches the MBean server on every call instead
            // of caching it in a static field.
            MBeanServer server = Config.getMBeanServer();
            
            ObjectName objName = JmxHelper.searchUniqueObjectName(server, objectNameStr);
            
            if(obj.getType() == OPERATION_ATT) {
                // Attribute 6 reads BusyThreadCount in whichever pool the category selected.
                result = JmxHelper.getAttributeValue(server, objName, ATTRIBUTE_NAMES[obj.getAttribute() - 1]);
            }
            
        } catch (Exception e){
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
        if(oid != null) {
            return  oid;
        }

        int attNO = obj.getAttribute();
        int len = oids.length;
        // Example: pool 3 at attribute 13 moves to pool 4 through increaseCategoryNO, while pool 5
        // at attribute 13 jumps to the fixed OID.
        if(attNO < ATTRIBUTE_NAMES.length) {
            //single object
            oids = new OIDObject(oids).increaseAttNO();      
        } else if(obj.getCategory() == POOL_NAMES.length) {
            return new OID("1.3.6.1.4.1.6888.1.3.1.1");
        } else {
            oids = new OIDObject(oids).increaseCategoryNO();
        }    
        
        return new OID(oids);
    }
}
