/*
 * Holds the settings of one connection pool and converts them between three forms: a map of string
 * values, another CPConfig, and a datasource XML element. Unset numeric settings keep the defaults
 * set on the fields. The map constructor and the XML loader both parse numbers with
 * Integer.parseInt, so a value that is not a plain integer throws NumberFormatException. writeXml
 * emits attributes under the names that loadFromPropertiesFile reads, so one can read back what
 * the other wrote. The only exceptions are the fields noted on those methods.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.logging.Logger;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CPConfig {
    @SuppressWarnings("unused")
    private Logger log = Logger.getLogger(CPConfig.class.getName());

    /**
     * Connections ConnectionPool opens in startService.
     */
    private int initialize = 5;
    /**
     * ConnectionPool compares busy plus idle against this before opening a new connection, and
     * sizes its queues at twice this value when it is built.
     */
    private int maxSize = 10;
    /**
     * ConnectionPool's Reaper stops closing idle connections once this many remain.
     */
    private int minSpareSize = 1;
    /**
     * Seconds getConnection waits for a released connection when the pool is at its maximum.
     */
    private int waitTime = 300;
    /**
     * Seconds between Reaper passes.
     */
    private int reaperInterval = 60;
    private int reapSize = 2;
    private boolean testWhileIdle = false;
    /**
     * Takes effect in ConnectionPool.getConnection only when testCommand is also set.
     */
    private boolean testBeforeReused = false;
    private String jndiName;
    private String name;
    private String driverClassName;
    private String driverClassPath;
    private String connectionUrl;
    private String description;
    private String testCommand;

    /**
     * setDriverProperties replaces this object with the caller's own instance rather than copying
     * it.
     */
    private Properties driverProperties = new Properties();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CPConfig() {
    }

    /**
     * Keys are the same strings as the constants below, except that reap size is read as
     * "reaper-size". Every value must be a String, except "ConnectionProperties". Name, JNDI name,
     * driver class and URL are set even when absent (to null). Missing numeric keys keep their
     * defaults.
     */
    public CPConfig(Map<String, Object> values) {
        setName((String) values.get("name"));
        setJndiName((String) values.get("jndi-name"));
        setDriverClassName((String) values.get("driver-class"));
        Object tmp;
        tmp = values.get("driver-classpath");
        if (tmp != null) {
            setDriverClassPath((String) tmp);
        }
        setConnectionUrl((String) values.get("url"));

        tmp = values.get("min-spare-connections");
        if (tmp != null) {
            setMinSpareSize(Integer.parseInt((String) tmp));
        }

        tmp = values.get("max-connections");
        if (tmp != null) {
            setMaxSize(Integer.parseInt((String) tmp));
        }

        tmp = values.get("initial-connections");
        if (tmp != null) {
            setInitialize(Integer.parseInt((String) tmp));
        }

        tmp = values.get("wait-time");
        if (tmp != null) {
            setWaitTime(Integer.parseInt((String) tmp));
        }

        tmp = values.get("reaper-interval");
        if (tmp != null) {
            setReaperInterval(Integer.parseInt((String) tmp));
        }

        tmp = values.get("reaper-size");
        if (tmp != null) {
            setReapSize(Integer.parseInt((String) tmp));
        }

        // A nested map whose entries are copied one by one into driverProperties; Properties
        // rejects a null value with NullPointerException.
        tmp = values.get("ConnectionProperties");

        if (tmp != null) {
            Map<String, String> map = (Map<String, String>) tmp;
            Set<String> keys = map.keySet();
            for (String key : keys) {
                String value = map.get(key);
                setDriverProperty(key, value);
            }
        }

    }

    /**
     * Description, test command and both test flags are also left unchanged, while a null driver
     * class path from the other config does overwrite this one. The driver properties end up as
     * the same object in both configs, so later edits through either one show in both.
     */
    public void updateConfig(CPConfig config) {
        // name不允许改变
        setJndiName(config.getJndiName());
        setDriverClassName(config.getDriverClassName());
        setDriverClassPath(config.getDriverClassPath());
        setConnectionUrl(config.getConnectionUrl());
        setMinSpareSize(config.getMinSpareSize());
        setMaxSize(config.getMaxSize());
        setInitialize(config.getInitialize());
        setWaitTime(config.getWaitTime());
        setReaperInterval(config.getReaperInterval());
        setReapSize(config.getReapSize());
        setDriverProperties(config.getDriverProperties());
    }

    /**
     * These attribute names are shared by writeXml and loadFromPropertiesFile and also match most
     * of the map keys the constructor reads.
     */
    public static final String NAME = "name";

    public static final String JNDINAME = "jndi-name";

    public static final String DRIVER_CLASS_NAME = "driver-class";

    public static final String DRIVER_CLASS_PATH = "driver-classpath";

    public static final String CONNECTION_URL = "url";

    public static final String INITIAL_SIZE = "initial-connections";

    public static final String MIN_SPARE_SIZE = "min-spare-connections";

    public static final String WAIT_TIME = "wait-time";

    public static final String MAX_SIZE = "max-connections";

    public static final String REAPER_INTERVAL = "reaper-interval";

    /**
     * Differs from the "reaper-size" attribute written by writeXml; loadFromPropertiesFile falls
     * back to that name when this one is absent.
     */
    public static final String REAP_SIZE = "reap-size";

    public static final String TEST_COMMAND = "test-command";

    public static final String TEST_BEFORE_REUSED = "test-before-reused";

    /**
     * Test-while-idle is not written, so it is lost on a write and reload.
     */
    public void writeXml(XmlWriter out) throws IOException {
        // Name, JNDI name, driver class and all numeric settings are always passed to
        // writeAttribute. The driver class path, URL and test command are passed only when
        // non-empty.
        out.writeStartTag("datasource");
        out.writeAttribute(NAME, name);
        out.writeln();
        out.indentPlus();

        out.writeAttribute(JNDINAME, jndiName);
        out.writeln();
        out.writeAttribute(DRIVER_CLASS_NAME, driverClassName);
        out.writeln();
        if (driverClassPath != null && !driverClassPath.isEmpty()) {
            out.writeAttribute(DRIVER_CLASS_PATH, driverClassPath);
            out.writeln();
        }

        // If the URL is empty it is left out here, and loadFromPropertiesFile then rejects the
        // element because it requires a URL.
        if (connectionUrl != null && !connectionUrl.isEmpty()) {
            out.writeAttribute(CONNECTION_URL, connectionUrl);
            out.writeln();
        }

        out.writeAttribute(MIN_SPARE_SIZE, String.valueOf(minSpareSize));
        out.writeln();
        out.writeAttribute(MAX_SIZE, String.valueOf(maxSize));
        out.writeln();
        out.writeAttribute(INITIAL_SIZE, String.valueOf(initialize));
        out.writeln();
        out.writeAttribute(WAIT_TIME, String.valueOf(waitTime));
        out.writeln();
        out.writeAttribute(REAPER_INTERVAL, String.valueOf(reaperInterval));
        out.writeln();
        out.writeAttribute("reaper-size", String.valueOf(reapSize));
        out.writeln();
        out.writeAttribute(TEST_BEFORE_REUSED, String.valueOf(testBeforeReused));
        out.writeln();
        if (testCommand != null && !testCommand.isEmpty()) {
            out.writeAttribute(TEST_COMMAND, testCommand);
            out.writeln();
        }

        // Indentation returns to the element level before the child elements: an optional
        // description, then one property element per driver property.
        out.indentMinus();
        if (description != null) {
            out.writeTaggedText("description", description);
        }

        // Each property becomes an element with name and value attributes, the exact form the
        // property loop in loadFromPropertiesFile reads back.
        for (Map.Entry<Object, Object> e : driverProperties.entrySet()) {
            String name = (String) e.getKey();
            String value = (String) e.getValue();
            out.writeStartTag("property");
            out.writeAttribute("name", name);
            out.writeAttribute("value", value);
            out.writeEndTag("property");
        }
        out.writeEndTag("datasource");
        out.writeln();

    }

    /**
     * Reads the datasource start tag and its attributes, then an optional description, then zero
     * or more property elements, then the end tag. The checks run in that order because atStart
     * only looks at the next element. Name, JNDI name, driver class and URL are required, and a
     * missing or empty one throws IOException. Optional numbers are parsed untrimmed, so a value
     * such as " 5" throws NumberFormatException.
     */
    public void loadFromPropertiesFile(XmlReader in) throws ScanException, IOException {

        in.takeStart("datasource");

        Attributes attr = in.takeAttributes();

        String name = attr.getValue(NAME);
        if (name == null || name.equals("")) {
            throw new IOException("no name in cp config");
        }
        // The name is stored as given, while the other string attributes are trimmed.
        setName(name);

        String jndi = attr.getValue(JNDINAME);
        if (jndi == null || jndi.equals("")) {
            throw new IOException("no jndi name in cp config");
        }
        setJndiName(jndi.trim());

        String className = attr.getValue(DRIVER_CLASS_NAME);
        if (className == null || className.equals("")) {
            throw new IOException("no driver class name in cp config");
        }
        setDriverClassName(className.trim());

        String classPath = attr.getValue(DRIVER_CLASS_PATH);
        if (classPath != null && !classPath.isEmpty()) {
            setDriverClassPath(classPath.trim());
        }

        String url = attr.getValue(CONNECTION_URL);
        if (url == null || url.equals("")) {
            throw new IOException("no driver url in cp config");
        }
        setConnectionUrl(url.trim());

        // For example, initial-connections="8" sets initialize to 8; if the attribute is absent or
        // empty, it stays at 5.
        String init = attr.getValue(INITIAL_SIZE);
        if (init != null && !init.isEmpty()) {
            setInitialize(Integer.parseInt(init));
        }

        String timeout = attr.getValue(WAIT_TIME);
        if (timeout != null && !timeout.isEmpty()) {
            setWaitTime(Integer.parseInt(timeout));
        }

        String max = attr.getValue(MAX_SIZE);
        if (max != null && !max.isEmpty()) {
            setMaxSize(Integer.parseInt(max));
        }

        String spare = attr.getValue(MIN_SPARE_SIZE);
        if (spare != null && !spare.isEmpty()) {
            setMinSpareSize(Integer.parseInt(spare));
        }

        String interval = attr.getValue(REAPER_INTERVAL);
        if (interval != null && !interval.isEmpty()) {
            setReaperInterval(Integer.parseInt(interval));
        }

        // The fallback applies only when reap-size is absent. With reap-size="" the value is
        // non-null but empty, so "reaper-size" is never consulted and reapSize stays at 2.
        String reap = attr.getValue(REAP_SIZE);
        if (reap == null) {
            reap = attr.getValue("reaper-size");
        }
        if (reap != null && !reap.isEmpty()) {
            setReapSize(Integer.parseInt(reap));
        }

        String testBeforeReUsed = attr.getValue(TEST_BEFORE_REUSED);
        if (testBeforeReUsed != null && !testBeforeReUsed.isEmpty()) {
            // Boolean.valueOf gives true only for "true" in any case, so any other text sets
            // false.
            setTestBeforeReUsed(Boolean.valueOf(testBeforeReUsed));
        }

        String testCommand = attr.getValue(TEST_COMMAND);
        if (testCommand != null && !testCommand.isEmpty()) {
            setTestCommand(testCommand);
        }

        if (in.atStart("description")) {
            in.takeStart();
            String des = in.takeChars(0);
            setDescription(des);
            in.takeEnd();
        }

        // Reads consecutive property elements until the next element is something else.
        while (in.atStart("property")) {
            in.takeStart();
            Attributes property = in.takeAttributes();
            // A property element lacking its name or value attribute ends here with
            // NullPointerException from trim.
            String key = property.getValue("name").trim();
            String value = property.getValue("value").trim();

            setDriverProperty(key, value);
            in.takeEnd();
        }
        in.takeEnd("datasource");

    }

    public int getReapSize() {
        return reapSize;
    }

    public void setReapSize(int reapSize) {
        this.reapSize = reapSize;
    }

    public int getInitialize() {
        return initialize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getReaperInterval() {
        return reaperInterval;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public void setInitialize(int initialize) {
        this.initialize = initialize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setReaperInterval(int reaperInterval) {
        this.reaperInterval = reaperInterval;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String driverUrl) {
        this.connectionUrl = driverUrl;
    }

    /**
     * Properties rejects a null key or value with NullPointerException.
     */
    public void setDriverProperty(String key, String value) {
        driverProperties.setProperty(key, value);
    }

    public Properties getDriverProperties() {
        return driverProperties;
    }

    public void setDriverProperties(Properties driverProperties) {
        this.driverProperties = driverProperties;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public void setDriverClassPath(String path) {
        driverClassPath = path;
    }

    public String getDriverClassPath() {
        return driverClassPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTestCommand(String testCommand) {
        this.testCommand = testCommand;
    }

    public void setTestBeforeReUsed(boolean testBeforeReused) {
        this.testBeforeReused = testBeforeReused;
    }

    public String getTestCommand() {
        return testCommand;
    }

    public boolean isTestBeforeReUsed() {
        return testBeforeReused;
    }

    public int getMinSpareSize() {
        return minSpareSize;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setMinSpareSize(int minSpareSize) {
        this.minSpareSize = minSpareSize;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

}
