/*
 * Holds the settings of one custom JNDI resource: its Java type, JNDI name, singleton flag,
 * factory class, start mode, ordered constructor arguments and named bridge properties. The
 * settings are read from and written back to a resource XML element, and copied to and from a
 * plain map. Being Serializable lets the whole object ride inside the Reference that
 * JNDICustomResourceFactory unpacks.
 */
package com.fensalor.bridge.jndi;

import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JNDIResourceConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Initial context factory that the resource factory falls back to for remote lookups when the
	 * bridge properties name none.
	 */
	public static final String FENSALOR_NAMING_JNDI_INIT_CONTEXT = "com.fensalor.naming.jndi.CNContextFactory";
	/**
	 * Bridge property naming the remote object to look up.
	 */
	public static final String FENSALOR_JNDI_RESOURCE_REMOTE_NAME = "com.fensalor.jndi.remote.name";

    private String resourceType;

    private String jndiName;

    private String factoryClass;

    private String start;

    /**
     * Resources are singletons unless the config turns this off.
     */
    private boolean singleton = true;

    private boolean isUpdate = false;

    private Properties bridgeProperties = new Properties();

    /**
     * Each entry is a {type, value} pair, and list order is constructor parameter order.
     */
    private List<String[]> constructProperties = new LinkedList<String[]>();

    private String description;


    private static final String RESOURCETYPE = "resource-type";
    private static final String JNDINAME = "jndi-name";
    private static final String SINGLETON = "singleton";
    private static final String FACTORY = "factory";
    private static final String DESCRIPTION = "desc";

    private static final String START = "start";
    /**
     * Only the exact value "auto" marks a resource as auto-started; any other start value, null
     * included, does not.
     */
    private static final String START_AUTO = "auto";

    private static final String DEFAULT_FACTORY = "com.fensalor.bridge.jndi.JNDICustomResourceFactory";

    public boolean isAutoStart() {
    	return START_AUTO.equals(start);
    }

    public void setStart(String start) {
    	this.start = start;
    }

    public String getStart() {
    	return this.start;
    }

    public String getResourceType() {
        return resourceType;
    }
    public void setResourceType(String resourceName) {
        this.resourceType = resourceName;
    }
    public String getJndiName() {
        return jndiName;
    }
    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public void setSingleton(boolean value) {
    	this.singleton =value;
    }

    public boolean isSingleton(){
    	return this.singleton;
    }

    public String getFactoryClass(){
    	// A null or blank factory falls back to DEFAULT_FACTORY, so this getter never returns
    	// null.
    	return  factoryClass == null || factoryClass.trim().isEmpty() ? DEFAULT_FACTORY : factoryClass ;
    }

    public void setFactoryClass(String factoryClass) {
    	this.factoryClass = factoryClass;
    }

    public Properties getBridgeProperties() {
        return bridgeProperties;
    }

    public String getDescription() {
    	return description;
    }

    public void setDescription(String description) {
    	this.description = description;
    }

    /**
     * The given Properties object is stored as is, so later setBridgeProperty calls write into it.
     */
    public void setBridgeProperties(Properties driverProperties) {
        this.bridgeProperties = driverProperties;
    }

    public void setBridgeProperty(String key, String value) {
        bridgeProperties.put(key, value);
    }

    /**
     * Both overloads append to the existing list; fromMapProperties is the path that clears it
     * first.
     */
    public void setConstructProperties(String[] keyvalue) {
        constructProperties.add(keyvalue);
    }

    public void setConstructProperties(List<String[]> keyvalues) {
        if (keyvalues != null) {
            constructProperties.addAll(keyvalues);
        }
    }

    public List<String[]> getConstructProperties() {
        return constructProperties;
    }

    public boolean isUpdate() {
    	return isUpdate;
    }

    public void setUpdate(boolean isUpdate){
    	this.isUpdate = isUpdate;
    }

    /**
     * Expects the child elements in a fixed order: an optional args block of arg elements, then
     * any number of property elements, then the closing resource tag. Example: <resource
     * jndi-name="cfg/port" resource-type="int"><args><arg type="int"
     * value="8080"/></args></resource> yields an Integer resource. Blank attributes leave earlier
     * values unchanged, except start, which is always overwritten.
     */
    public void loadFromPropertiesFile(XmlReader in) throws ScanException, IOException {
        in.takeStart("resource");
        Attributes attr = in.takeAttributes();
        String jndi = attr.getValue(JNDINAME);
        // The JNDI name is the only required attribute; a missing or empty one aborts with
        // IOException.
        if (jndi == null || jndi.equals(""))
            throw new IOException("no jndi name in cp config");

        setJndiName(jndi.trim());
        String resourceType = attr.getValue(RESOURCETYPE);
        if (resourceType != null && !"".equals(resourceType.trim()))
        	setResourceType(resourceType.trim());


        String single = attr.getValue(SINGLETON);
        // Boolean.valueOf treats anything but a case-insensitive "true" as false, so any other
        // text makes the resource non-singleton.
        if (single != null && !"".equals(single.trim()))
        	setSingleton(Boolean.valueOf(single));

        // parse factory
        String factory = attr.getValue(FACTORY);
        if (factory != null && !"".equals(factory.trim()))
        	setFactoryClass(factory);

        String desc = attr.getValue(DESCRIPTION);
        if (desc != null) {
        	setDescription(desc);
        }

        String start = attr.getValue(START);
        setStart(start);

        // Arg types and values are trimmed before they are stored.
        if(in.atStart("args")){
        	in.takeStart();
        	while(in.atStart("arg")){
        		in.takeStart();
        		 Attributes property = in.takeAttributes();
                 String key = property.getValue("type").trim();
                 String value = property.getValue("value").trim();
                 setConstructProperties(new String[]{key,value});
                 in.takeEnd();
        	}
        	 in.takeEnd();
        }
        while (in.atStart("property")) {
            in.takeStart();
            Attributes property = in.takeAttributes();
            String key = property.getValue("name").trim();
            String value = property.getValue("value").trim();
            setBridgeProperty(key, value);
            in.takeEnd();
        }
        in.takeEnd("resource");
    }

    /**
     * Writes only attributes that differ from the defaults: singleton only when false, factory
     * only when it is not DEFAULT_FACTORY, and start only when it is auto. Loading the output
     * therefore restores the same values. Properties come out in the hash order of the Properties
     * table, not the order they were read.
     */
    public void writeXml(XmlWriter out) throws IOException {
        out.writeStartTag("resource");
        out.writeAttribute(JNDINAME, jndiName);
        out.writeAttribute(RESOURCETYPE, getResourceType());
        if (!isSingleton())
                out.writeAttribute(SINGLETON, String.valueOf(isSingleton()));
        if(!DEFAULT_FACTORY.equals(getFactoryClass())){
        	out.writeAttribute(FACTORY, getFactoryClass());
        	out.writeln();
        }
        if(getDescription() !=null){
        	out.writeAttribute(DESCRIPTION, getDescription());
        }
        if(isAutoStart()){
        	out.writeAttribute(START, getStart());
        }
        out.indentMinus();
        List<String[]> cons = getConstructProperties();
        int size = cons!=null?cons.size():0;
        if(size>0){
        	out.writeStartTag("args");
        	for(int i=0;i<size;i++){
        		String[] tmp = cons.get(i);
        		out.writeStartTag("arg");
        		out.writeAttribute("type", tmp[0]);
        		out.writeAttribute("value", tmp[1]);
        		out.writeEndTag("arg");
        	}
        	out.writeEndTag("args");
        }
        Properties pros = getBridgeProperties();
        String name, value;
        if(pros!=null)
        for (Object obj : pros.keySet()) {
            name = (String) obj;
            value = (String) pros.get(name);
            out.writeStartTag("property");
            out.writeAttribute("name", name);
            out.writeAttribute("value", value);
            out.writeEndTag("property");
        }
        out.writeEndTag("resource");
        out.writeln();
    }

    /**
     * Puts the config values into a map keyed by property name.
     */
    public Map<String,Object> toMapProperties(){
    	// The bridge and constructor collections are put by reference, not copied; start and the
    	// update flag are left out.
    	Map<String,Object> map = new HashMap<String,Object>();
    	map.put("resourceType", getResourceType());
    	map.put("jndiName", getJndiName());
    	map.put("singleton", isSingleton());
    	map.put("bridgeProperties",getBridgeProperties());
    	map.put("constructProperties", getConstructProperties());
    	map.put("description", getDescription());
    	map.put("factoryClass", getFactoryClass());
    	return map;
    }

    /**
     * Reads the config values from a map built like {@link #toMapProperties()}.
     */
    @SuppressWarnings("unchecked")
	public void fromMapProperties(Map<String,Object> map){
    	// A null map changes nothing.
    	if(null!=map){
    		setResourceType((String)map.get("resourceType"));
    		setJndiName((String)map.get("jndiName"));
    		// Singleton is off when the entry is the string "false" or any value whose toString is
    		// "false", such as Boolean.FALSE; every other value turns it on.
    		if("false".equals((map.get("singleton"))) || "false".equals(map.get("singleton").toString())){
    			setSingleton(false);
    		}else{
    			setSingleton(true);
    		}
    		Properties bridge = (Properties) map.get("bridgeProperties");
    		// Both collections are cleared before filling, so, unlike the setters, this replaces
    		// their contents rather than merging.
    		bridgeProperties.clear();
    		if(null!=bridge){
    			bridgeProperties.putAll(bridge);
    		}
    		List<String[]> construct = (List<String[]>)map.get("constructProperties");
    		constructProperties.clear();
    		if(null!=construct){
    			constructProperties.addAll(construct);
    		}
    		setDescription((String) map.get("description"));
    		// A null factory here makes getFactoryClass report DEFAULT_FACTORY.
    		setFactoryClass((String)map.get("factoryClass"));
    	}
    }

}
