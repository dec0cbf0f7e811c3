/*
 * Serves the same nine web module attributes as a walk over every deployed web module, addressed
 * by position rather than by OID key. A static list of WebModule MBean names, filled when the
 * class loads, maps category n to list entry n-1. Both get and getNextOID reload the list when a
 * category points past its end or at an MBean that is no longer registered, and then check the
 * bound again. getNextOID steps through attributes 1 to 9 and then moves to the next category
 * while one remains.
 */
package com.fensalor.snmp;

import com.fensalor.com.google.gson.Gson;
import com.fensalor.deploy.runtime.WebModuleStats;
import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;
import com.fensalor.web.WebService;
import com.fensalor.web.container.ServletComponent;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.jsp.JspServlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/**
  * 遍历所有应用级别的WebModule各个属性
  *
  */
public class ResponderForApp2 extends ResponderAbstract{
    /**
     * One MBean server shared by all instances and by the static reload.
     */
    private static MBeanServer server = Config.getMBeanServer(); 
    Gson gson = new Gson(); 

	/**
	 * Shared by all instances and rebuilt in place by reloadAPP, so the module at a given position
	 * can change after any reload.
	 */
	private static List<ObjectName> objsList = new ArrayList<ObjectName>();

	static{
		// Runs once at class initialization, so the list is filled before the first request.
		reloadAPP();
	}
	
    @Override
    public Object get(CommandResponderEvent aEvent, OID oid){
		OIDObject obj = getOIDObject(oid);
		Object result = "ERROR";
		
        try{
			// Categories start at 1. Category 0 gives index -1, which throws and is answered with
			// "ERROR".
			int objNum = obj.getCategory();
			
			if(objNum > objsList.size()){//可能是应用上下线了
				reloadAPP();
			}
			if(objNum <= objsList.size()){
				ObjectName objName = objsList.get(objNum -1);//这个应用可能已经下线了!!
				// Catches a module that was removed since the last load; after the reload the same
				// position may hold a different module or none.
				if(!server.isRegistered(objName)){
					reloadAPP();
				}
				// Checked again because the reload may have shrunk the list; if it did, the result
				// stays "ERROR".
				if(objNum <= objsList.size()){
					objName = objsList.get(objNum -1);
					int tmp = obj.getAttribute();
					Stats session = null;
					// The numbers match the web module attributes of ResponderForApp; any other
					// number leaves "ERROR".
					switch (tmp) {
					case 1: //SessionCount
						session = (Stats)JmxHelper.getAttributeValue(server,objName,"Stats");
						result = ((WebModuleStats)session).getSessionCount().getCurrent();
						break;
					case 2:
						session = (Stats)JmxHelper.getAttributeValue(server,objName,"Stats");
						result = ((WebModuleStats)session).getSessionCount().getHighWaterMark();
						break;
					case 3:
						session = (Stats)JmxHelper.getAttributeValue(server,objName,"Stats");
						result = ((WebModuleStats)session).getSessionCreateCount().getCount();
						break;
					case 4:
						session = (Stats)JmxHelper.getAttributeValue(server,objName,"Stats");
						result = ((WebModuleStats)session).getSessionInvalidateCount().getCount();
						break;
					case 5:
						session = (Stats)JmxHelper.getAttributeValue(server,objName,"Stats");
						result = ((WebModuleStats)session).getSessionAccessCount().getCount();
						break;
					case 6://State 
						ObjectName parent = (ObjectName)JmxHelper.getAttributeValue(server,objName,"Parent");
						result = (String)JmxHelper.getAttributeValue(server,parent,"StateString");
						break;
					case 7://获取JspServlet里的JspCounter
						String realContextRoot = (String)JmxHelper.getAttributeValue(server,objName,"RealContextRoot");
						String name = objName.getKeyProperty("name");
						if(name == null || name.equals("<null>")){
							name = objName.getKeyProperty("J2EEApplication");
						}
						String version = (String)JmxHelper.getAttributeValue(server,objName,"ApplicationVersion");

						if(version.equals("<null>")){
							version = null;
						}
						WebService ws = WebService.getInstance();
						VirtualHost vhost = ws.getHttpServer().getDefaultVirtualHost();
						WebContainer webApp = vhost.getContext(realContextRoot,version);
						ServletComponent component = webApp.loadServlet("jsp");
						JspServlet servlet = (JspServlet) component.getComponent();
						Map<String,String[]> infoMap = servlet.getJspStatisticsInfo();
		
						List<Webstats> list = new ArrayList<Webstats>(); 
						for(Map.Entry<String,String[]> entry : infoMap.entrySet()){   
							String[] infos = entry.getValue(); 
							list.add(new Webstats("/"+realContextRoot+entry.getKey(),infos[0],infos[1]));
						};  	
						result = gson.toJson(list);
		
						break;
					case 8://获取Servlet里的ServiceCount & TotalServiceTime
						String[] servlets = (String[])JmxHelper.getAttributeValue(server,objName,"Servlets");
						List<Webstats> list8 = new ArrayList<Webstats>(); 
						for (String slet : servlets){
							ObjectName sletName = null;
							sletName = new ObjectName(slet);
							Long count = (Long)JmxHelper.getAttributeValue(server,sletName,"ServiceCount");
							Long time = (Long)JmxHelper.getAttributeValue(server,sletName,"TotalServiceTime");
							list8.add(new Webstats(sletName.getKeyProperty("name"),String.valueOf(count),String.valueOf(time)));
						}
						result = gson.toJson(list8);
						break;
					case 9://获取RealContextRoot
						result = (String)JmxHelper.getAttributeValue(server,objName,"RealContextRoot");
						break;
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
	public Object getNext(CommandResponderEvent aEvent, OID oid) {
		// Returns the value at the OID passed in, without moving to another OID.
		return get(aEvent,oid);
	}

	/**
	 * One row of the JSON for attributes 7 and 8: a JSP or servlet path and its two counters as
	 * text.
	 */
	class Webstats{
		private String path;
		private String count;
		private String times;
		
		Webstats(String _p,String _c,String _t){
			path = _p;
			count = _c;
			times = _t;
		}
	}

	/**
	 * An OID from getFirstOIDFromParent takes priority and is returned as is. Otherwise the
	 * attribute advances up to 9, and after that the category advances. Because categories start
	 * at 1, list index cate is the module after the current one. At category 2 and attribute 9,
	 * the third entry is checked and, if it exists, increaseCategoryNO moves the OID on. With no
	 * later module, the OID comes back unchanged.
	 */
	@Override
	public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {
		//子OID还没遍历过完
		OID oid = getFirstOIDFromParent(oidStr);
		if(oid != null){
			return oid;
		}
		
		int attNO = obj.getAttribute();

		if(attNO < 9){ // 9个Attribute
			oids = new OIDObject(oids).increaseAttNO();
		}else {
			int cate = obj.getCategory();
			
			// Past the end of the list, the list is reloaded in case modules were deployed since
			// it was built.
			if(cate >= objsList.size()){//可能是应用上下线了
				reloadAPP();
			}
			if(cate < objsList.size()){
				ObjectName objName = objsList.get(cate);//这个应用可能已经下线了!!
				if(!server.isRegistered(objName)){
					reloadAPP();
				}
				if(cate < objsList.size()){
					objName = objsList.get(cate);
					
					// Only a present entry moves the walk to the next category.
					if(objName != null)
					oids = obj.increaseCategoryNO();
				}
			}
		}	
		return new OID(oids);		
	}

	
	//重新加载app应用
	private static void reloadAPP(){
		// The list is cleared first, and only the search can throw SnmpException, so a failed
		// search leaves the list empty and every category then falls outside it.
		String objectNameStr = "j2ee:j2eeType=WebModule,*"; 
		objsList.clear();
		try{
			Set<ObjectName> objsSet = JmxHelper.searchObjectNames(server,objectNameStr);
			Iterator<ObjectName> ite = objsSet.iterator();
			int index = 0;
			while(ite.hasNext()){
				// Adding at the running index appends, so positions follow the iteration order of
				// the returned set.
				objsList.add(index ++ ,ite.next());
			}
		}catch(SnmpException e){
			e.printStackTrace();	
		}
	}
	

}
