/*
 * Answers SNMP get and get-next requests for one deployed module by reading JMX MBeans. get turns
 * the request OID into an OIDObject and takes the module kind from the last number of its target.
 * It uses the whole target, as a dotted string, as the OID key of the single MBean to read. It
 * then picks a value by attribute number: nine numbers for web modules, and one each for EJB and
 * resource adapter modules. Results that are lists are built from the inner stats classes and
 * serialized to JSON with Gson. getNextOID advances the attribute number until it reaches that
 * kind's last attribute.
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
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/**
  * 查找WebModule相关的应用级别信息
  */
public class ResponderForApp  extends ResponderAbstract{
    private static String[] ATTRIBUTE_NAMES = { 
        "ConnectionCount",
        "MaxConnectionCount",
        "HitCount",
		"StartTime",
		"BytesTransfered",
		"StateString"
    };
	
	/**
	 * Shared by every instance; every MBean lookup in get goes through this one server.
	 */
	private static MBeanServer server = Config.getMBeanServer();

	/**
	 * Gson writes the private fields of Webstats, EJBstats and JCAstats under their field names,
	 * so renaming a field changes the JSON keys a client receives.
	 */
	Gson gson = new Gson(); 

    @Override
    public Object get(CommandResponderEvent aEvent, OID oid){
		OIDObject obj = getOIDObject(oid);
		int targetlen = obj.getTarget().length;
		// The last number of the target selects the module kind; the full target is also the OID
		// key searched for below.
		int j2eeType = obj.getTarget()[targetlen -1];
		
		// Stays "ERROR" when no kind and operation match, when the attribute number has no case,
		// or when any step throws.
		Object result = "ERROR";
		
        try{
			String oidstr = new OID(obj.getTarget()).toString();
			int tmp = obj.getAttribute();
			if(j2eeType == J2EETYPE_WAR  && obj.getType() == OPERATION_ATT){ //查WebModule
				// The trailing ",*" makes this a pattern, so the MBean's other key properties need
				// not be known; searchUniqueObjectName resolves it to one name.
				String objectNameStr = "j2ee:j2eeType=WebModule,OID=" +oidstr +",*";
				ObjectName objName = JmxHelper.searchUniqueObjectName(server, objectNameStr);	
				Stats session = null;
				// Cases 1 to 5 all read the Stats attribute and cast it to WebModuleStats, each
				// taking a different counter from it.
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
					// The state is read from the MBean named by the Parent attribute, not from the
					// web module itself.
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

					// The text "<null>" stands for no version and becomes a real null before the
					// context lookup.
					if(version.equals("<null>")){
						version = null;
					}
					WebService ws = WebService.getInstance();
					VirtualHost vhost = ws.getHttpServer().getDefaultVirtualHost();
					// The application is looked up only on the default virtual host, by its real
					// context root and version.
					WebContainer webApp = vhost.getContext(realContextRoot,version);
					ServletComponent component = webApp.loadServlet("jsp");
					JspServlet servlet = (JspServlet) component.getComponent();
					Map<String,String[]> infoMap = servlet.getJspStatisticsInfo();

					List<Webstats> list = new ArrayList<Webstats>(); 
					for(Map.Entry<String,String[]> entry : infoMap.entrySet()){   
						String[] infos = entry.getValue(); 
						// Each key is appended to the context root: root shop and key /a.jsp give
						// the path /shop/a.jsp. The first two strings of the value become count
						// and times.
						list.add(new Webstats("/"+realContextRoot+entry.getKey(),infos[0],infos[1]));
					};  	
					result = gson.toJson(list);

					break;
				case 8://获取Servlet里的ServiceCount & TotalServiceTime
					// Each element is the ObjectName string of one servlet MBean, and its name key
					// becomes the path field.
					String[] servlets = (String[])JmxHelper.getAttributeValue(server,objName,"Servlets");
					List<Webstats> list8 = new ArrayList<Webstats>(); 
					for (String slet2 : servlets){
						ObjectName sletName = null;
						sletName = new ObjectName(slet2);
						Long count = (Long)JmxHelper.getAttributeValue(server,sletName,"ServiceCount");
						Long time = (Long)JmxHelper.getAttributeValue(server,sletName,"TotalServiceTime");
						// String.valueOf turns a null counter into the text null instead of
						// failing.
						list8.add(new Webstats(sletName.getKeyProperty("name"),String.valueOf(count),String.valueOf(time)));
					}
					result = gson.toJson(list8);
					break;
				case 9://获取RealContextRoot
					result = (String)JmxHelper.getAttributeValue(server,objName,"RealContextRoot");
					break;
				}
			}else if(j2eeType == J2EETYPE_EJB  && obj.getType() == OPERATION_ATT){//查EJBModule
				String objectNameStr = "j2ee:j2eeType=EJBModule,OID="+oidstr+",*";
				ObjectName objName = JmxHelper.searchUniqueObjectName(server, objectNameStr);
				
				switch (tmp){
				case 1://Ejbs
					// Each element names one EJB MBean, whose Name, CommittedCount, CreateCount
					// and RemoveCount make up one row.
					String[] ejbs = (String[])JmxHelper.getAttributeValue(server,objName,"Ejbs");
					List<EJBstats> list8 = new ArrayList<EJBstats>(); 
					for (String ejb : ejbs){
						ObjectName sletName = null;
						sletName = new ObjectName(ejb);
						String name = (String)JmxHelper.getAttributeValue(server,sletName,"Name");

						Long cm = (Long)JmxHelper.getAttributeValue(server,sletName,"CommittedCount");
						Long cc = (Long)JmxHelper.getAttributeValue(server,sletName,"CreateCount");	
						Long r = (Long)JmxHelper.getAttributeValue(server,sletName,"RemoveCount");	
						list8.add(new EJBstats(name,String.valueOf(cm),String.valueOf(cc),String.valueOf(r)));
					}
					result = gson.toJson(list8);
				// Any attribute number other than 1 leaves the result as "ERROR".
				default:
					break;
				}

				
			}else if(j2eeType == J2EETYPE_RAR  && obj.getType() == OPERATION_ATT){//查ResourceAdapterModule
				String objectNameStr = "j2ee:j2eeType=ResourceAdapterModule,OID="+oidstr+",*";
				ObjectName objName = JmxHelper.searchUniqueObjectName(server, objectNameStr);
				
				switch (tmp){
				case 1:
					// The adapter MBeans hold only names here; the connection counters are read
					// from the JCAResource MBean found by each adapter's name key.
					String[] comps = (String[])JmxHelper.getAttributeValue(server,objName,"ResourceAdapters");
					List<JCAstats> list8 = new ArrayList<JCAstats>(); 
					for (String comp : comps){
						ObjectName sletName = null;
						ObjectName tmpName = new ObjectName(comp);
						String name = tmpName.getKeyProperty("name");

						String jcaObjStr = "j2ee:j2eeType=JCAResource,ResourceAdapter=" + name +",*";
						sletName = JmxHelper.searchUniqueObjectName(server, jcaObjStr);

						Long cc = (Long)JmxHelper.getAttributeValue(server,sletName,"CreateCount");
						Long closec = (Long)JmxHelper.getAttributeValue(server,sletName,"CloseCount");	
						Integer cuc = (Integer)JmxHelper.getAttributeValue(server,sletName,"CurrentConnectionCount");	
						Integer cac = (Integer)JmxHelper.getAttributeValue(server,sletName,"CurrentAvailableConnectionCount");
						list8.add(new JCAstats(name,String.valueOf(cc),String.valueOf(closec),String.valueOf(cuc),String.valueOf(cac)));
					}
					result = gson.toJson(list8);
				default:
					break;
				}
			}
		}catch(Exception e){
			// Any exception from a lookup, a parse or a cast is printed and answered with "ERROR".
			e.printStackTrace();
			result = "ERROR";
		}
		return result;
    }
    
    @Override
    public Object getNext(CommandResponderEvent aEvent, OID oid){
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
	 * One row of the EJB JSON list: the bean name and its committed, create and remove counts as
	 * text.
	 */
	class EJBstats{
		private String name;
		private String committed;
		private String create;
		private String remove;

		EJBstats(String _n,String _cmit,String _crea,String _r){
			name = _n;
			committed = _cmit;
			create = _crea;
			remove = _r;
		}
		
	}



	/**
	 * One row of the resource adapter JSON: the adapter name, its created and closed connection
	 * counts, and its current and available connections.
	 */
	class JCAstats{
		private String name;
		private String create;
		private String close;
		private String current;
		private String available;
		
		JCAstats(String _n,String _crea,String _closec,String _curr,String _avail){
			name = _n;
			create = _crea;
			close = _closec;
			current = _curr;
			available = _avail;
		}
	}

	/**
	 * The last attribute is 9 for web modules and 1 for every other kind. Below that bound the OID
	 * goes through increaseAttNO; at the bound it comes back as given. For example, a web module
	 * OID at attribute 4 is advanced, while one at attribute 9 is returned unchanged.
	 */
	@Override
	public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {

		int attNO = obj.getAttribute();
		int targetlen = obj.getTarget().length;
		int j2eeType = obj.getTarget()[targetlen -1];
		if(j2eeType == J2EETYPE_WAR){//查WebModule
			if(attNO < 9){ // 9个Attribute
				// A new OIDObject is built from the raw oids rather than reusing obj.
				oids = new OIDObject(oids).increaseAttNO();
			}
		}else if(j2eeType == J2EETYPE_EJB || j2eeType == J2EETYPE_RAR){//EJBModule和ResourceAdapterModule都只有一个Attribute
			if(attNO < 1){
				oids = new OIDObject(oids).increaseAttNO();
			}
		}else{
			// Unknown kinds are handled like EJB and resource adapter modules, with a single
			// attribute.
			if(attNO < 1){ // 1个Attribute
				oids = new OIDObject(oids).increaseAttNO();
			}
		}
		return new OID(oids);
	}
}
