/*
 * Walks every data source by position. A static list of JDBCResource MBean names, loaded at class
 * initialization, maps category n to entry n-1. Each entry exposes the same thirteen attributes as
 * ResponderForDS. get and getNextOID reload the list when a category runs past its end or names an
 * MBean no longer registered. getNextOID steps through attributes 1 to 13, then moves to the next
 * category if one is left.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
  * 遍历所有数据源的各个属性
  *
  */
public class ResponderForDS2 extends ResponderAbstract{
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
	/**
	 * Shared by all instances and rebuilt in place by reloadDS, so positions can shift after a
	 * reload.
	 */
	private static List<ObjectName> objsList = new ArrayList<ObjectName>();
	
	static{
		reloadDS();
	}
	
    @Override
    public Object get(CommandResponderEvent aEvent, OID oid){
		OIDObject obj = getOIDObject(oid);
		Object result = "ERROR";
		
        try{
			// Categories start at 1; category 0 gives index -1, which throws and is answered with
			// "ERROR".
			int objNum = obj.getCategory();
			
			if(objNum > objsList.size()){//可能是应用上下线了
				reloadDS();
			}
			if(objNum <= objsList.size()){
				ObjectName objName = objsList.get(objNum -1);//这个应用可能已经下线了!!
				if(!server.isRegistered(objName)){
					// After a data source disappears, the reload can put another data source, or
					// none, at this position.
					reloadDS();
				}
				if(objNum <= objsList.size()){
					objName = objsList.get(objNum -1);
					if(objName != null && obj.getType() == OPERATION_ATT){//查attrbute value
						// Attribute 0, or any number above 13, falls outside the name table and
						// gives "ERROR".
						String attName = ATTRIBUTE_NAMES[obj.getAttribute() - 1];
						result = JmxHelper.getAttributeValue(server,objName,attName);
					}					
				}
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

		//子OID还没遍历过完
		OID oid = getFirstOIDFromParent(oidStr);
		// A child OID from getFirstOIDFromParent is returned before any attribute or category
		// step.
		if(oid != null){
			return oid;
		}
		
		int attNO = obj.getAttribute();
		
		if(attNO < 13){ // 13个Attribute
			// Unlike ResponderForApp2, this calls increaseAttNO on obj itself instead of on a new
			// OIDObject.
			oids = obj.increaseAttNO();
		}else {
			int cate = obj.getCategory();
			
			if(cate >= objsList.size()){//可能是应用上下线了
				reloadDS();
			}
			if(cate < objsList.size()){
				// Index cate is the data source after the current one, because categories start at
				// 1. For example, at category 1 and attribute 13, entry 1 is the second data
				// source.
				ObjectName objName = objsList.get(cate);//这个应用可能已经下线了!!
				if(!server.isRegistered(objName)){
					reloadDS();
				}
				if(cate < objsList.size()){
					objName = objsList.get(cate);
					
					if(objName != null)
						oids = obj.increaseCategoryNO();
				}
			}
		}				
		return new OID(oids);		
	}

	//重新加载数据源
	private static void reloadDS(){
		// The list is cleared before the search, so a failed search leaves it empty.
		String objectNameStr = "j2ee:j2eeType=JDBCResource,*"; 
		objsList.clear();
		try{
			Set<ObjectName> objsSet = JmxHelper.searchObjectNames(server,objectNameStr);
			Iterator<ObjectName> ite = objsSet.iterator();
			int index = 0;
			while(ite.hasNext()){
				objsList.add(index ++ ,ite.next());
			}
		}catch(SnmpException e){
			e.printStackTrace();	
		}
	}
	
}
