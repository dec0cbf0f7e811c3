/*
 * Holds one multi-datasource's settings: name, JNDI name, selection algorithm, check interval and
 * the names of referenced pools. It is filled either from a management value map or from a
 * multi-datasource XML element. writeXml writes it back in the same attribute and child layout,
 * and updateConfig copies it field by field onto a live config.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MultiDSConfig{


    /**
     * Each key names both an XML attribute or child element and an entry in the management value
     * map.
     */
    private static final String JNDINAME = "jndi-name";
    private static final String NAME = "name";
    private static final String SELECTMETHOD = "datasources-select-algorithm";
    private static final String CONNECTION_CHECK_INTERVAL = "connection-check-interval";
    private static final String DATASOURCE_REF="datasource-ref";
    

    public MultiDSConfig() {
        /*Do nothing*/
    }

    /**
     * Expects String values, with the interval as decimal text and DATASOURCE_REF as a List of
     * pool names. A missing select method keeps failover, and an empty interval keeps 10.
     */
    public MultiDSConfig(Map<String, Object> values) {
        setName((String)values.get(NAME));
        setJndiName((String)values.get(JNDINAME));
        setDatasourcesSelectMethod((String)values.get(SELECTMETHOD));
        Object interval = values.get(CONNECTION_CHECK_INTERVAL);
        if(interval != null) {
            // Only non-empty text is parsed: "30" becomes 30, while text that is not a number
            // makes Long.valueOf throw NumberFormatException.
            if(!((String)interval).isEmpty()){
                setConnectionCheckInterval(Long.valueOf((String)interval));
            }
        }
        @SuppressWarnings("unchecked")
		List<String> tmp = (List<String>)values.get(DATASOURCE_REF);
        // Referenced names are appended in list order to the initially empty list.
        for(String dsName: tmp){
            datasources.add(dsName);
        }

    }

    /**
     * Copies each setting from config onto this object. The pool-name list is taken by reference,
     * so both configs then share one list.
     */
    public void updateConfig(MultiDSConfig config){
        setName(config.getName());
        setJndiName(config.getJndiName());
        setDatasourcesSelectMethod(config.getDatasourcesSelectMethod());
        setConnectionCheckInterval(config.getConnectionCheckInterval());
        setDatasources(config.getDatasources());
    }

    /**
     * if connectionPool select method is "failover":
     * if there are two datasource: datasource1,datasource2
     * then datasource1 is priority.
     * if connectionPool select method is "round-robin":
     *     means use datasource by rotation 
     *     in order to keep serveral datasource loadbalance
     */
    private String datasourcesSelectMethod = "failover";

    /**
     * Pool names in the order read or given; writeXml emits one datasource-ref per entry in this
     * order.
     */
    private List<String> datasources = Utils.newList(5);

    /**
     * Used when no interval is configured.
     */
    private long checkInterval = 10;

    private String jndiName;
    
    private String name;

    /**
     * Writes the attributes, then one datasource-ref child per pool name, the same layout
     * loadFromPropertiesFile reads.
     */
    public void writeXml(XmlWriter out) throws IOException {
        out.writeStartTag("multi-datasource");
        out.writeAttribute("name", getName());
        out.writeln();
        out.indentPlus();
        out.writeAttribute("jndi-name", getJndiName());
        out.writeln();
        out.writeAttribute("datasources-select-algorithm", getDatasourcesSelectMethod());
        out.writeln();
        out.writeAttribute("connection-check-interval", String.valueOf(getConnectionCheckInterval()));
        out.writeln();
        for(String dsName:datasources){
            out.writeTaggedText("datasource-ref", dsName);

        }
        out.writeEndTag("multi-datasource");
        out.writeln();
    }

    /**
     * The reader must be at a multi-datasource start tag, and the method consumes everything
     * through its end tag. Name and JNDI name must be non-empty and are stored trimmed, so " pool1
     * " becomes pool1. A missing select method or interval keeps its default.
     */
    void loadFromPropertiesFile(XmlReader in) throws ScanException, IOException{
        in.takeStart("multi-datasource");
        Attributes attr = in.takeAttributes();
        
        String name = attr.getValue(NAME);
        if(name == null || name.isEmpty()) {
            throw new ScanException("no name in multi-datasource config");
        }
        setName(name.trim());

        String jndi = attr.getValue(JNDINAME);
        if(jndi == null || jndi.isEmpty()) {
            throw new ScanException("no jndi name in multi-datasource config");
        }
        setJndiName(jndi.trim());

        String selectMethod = attr.getValue(SELECTMETHOD);
        setDatasourcesSelectMethod(selectMethod);

        String interval = attr.getValue(CONNECTION_CHECK_INTERVAL);
        if(interval != null && ! interval.isEmpty()){
            setConnectionCheckInterval(Long.valueOf(interval));
        }
    
        // Each datasource-ref's text is appended in document order until the next element is not a
        // datasource-ref.
        while (in.atStart("datasource-ref")) {
            in.takeStart();
            String datasource = in.takeChars(0);
            datasources.add(datasource);
            in.takeEnd();
        }

        in.takeEnd("multi-datasource");

    }

    private void setConnectionCheckInterval(long interval) {
        this.checkInterval = interval;    
    }

    public long getConnectionCheckInterval(){
        return this.checkInterval;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private void setJndiName(String jndiName){
        this.jndiName = jndiName;
    }

    public String getJndiName(){
        return this.jndiName;
    }

    public List<String> getDatasources(){
        return this.datasources;
    }

    public void setDatasources(List<String> datasources){
        this.datasources = datasources;
    }

    public String getDatasourcesSelectMethod(){
        return this.datasourcesSelectMethod;
    }

    /**
     * Accepts only the exact strings failover and round-robin. Null, empty or any other value,
     * such as Failover, leaves the current method unchanged.
     */
    public void setDatasourcesSelectMethod(String datasourcesSelectMethod){
        if(datasourcesSelectMethod == null || datasourcesSelectMethod.isEmpty()) {
            return;
        }
        if(datasourcesSelectMethod.equals("failover") || datasourcesSelectMethod.equals("round-robin")){
            this.datasourcesSelectMethod = datasourcesSelectMethod;
        }        
    }
}
