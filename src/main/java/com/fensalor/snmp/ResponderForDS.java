/*
 * Answers SNMP get for one data source by finding the JDBCResource MBean whose OID key equals the
 * request's target OID and reading one of thirteen attributes by number. getNext repeats get, and
 * getNextOID advances the attribute up to the thirteenth.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
  * 查找数据源信息
  */
public class ResponderForDS extends ResponderAbstract{
    private static String[] ATTRIBUTE_NAMES = { 
        "JndiName",
        "CurrentConnectionCount",
        "MaxConnectionCount",
        "CurrentAvailableConnectionCount",
        "MaxAvailableConnectionCount",
        "CreateCount",
        "WaitCount",
        "MaxTimeWaited",
        "MaxTimeUsed",
        "MaxPoolSize",
        "InitialPoolSize",
        "IdleTimeout",
        "StateString"
    };
    
	private static MBeanServer server = Config.getMBeanServer();

    @Override
    public Object get(CommandResponderEvent aEvent, OID oid){
		OIDObject obj = getOIDObject(oid);
		Object result = "ERROR";
		
        try{
			String oidstr = new OID(obj.getTarget()).toString();
			String objectNameStr = "j2ee:j2eeType=JDBCResource,OID="+oidstr+",*"; 
            ObjectName objName = JmxHelper.searchUniqueObjectName(server,objectNameStr);
			
            // Any other operation type leaves the result as "ERROR".
            if(obj.getType() == OPERATION_ATT) {//查attrbute value	
				// Attribute numbers start at 1: 1 reads JndiName and 13 reads StateString.
				// Attribute 0, or any number above 13, throws out of bounds and gives "ERROR".
				String attName = ATTRIBUTE_NAMES[obj.getAttribute() - 1];
				result = JmxHelper.getAttributeValue(server,objName,attName);
			}
        }catch(Exception e){
			e.printStackTrace();
            	result = "ERROR";
        }
		return result;
    }
    
    @Override
    public Object getNext(CommandResponderEvent aEvent, OID oid){
        return get(aEvent,oid);
    }

	@Override
	public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {
		int attNO = obj.getAttribute();
		int len = oids.length;
		// At attribute 13 the OID is returned unchanged.
		if(attNO < 13){ // 13个Attribute
			oids = new OIDObject(oids).increaseAttNO();
		}				
		return new OID(oids);		
	}

}
