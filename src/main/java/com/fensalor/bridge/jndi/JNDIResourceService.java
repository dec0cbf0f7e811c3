/*
 * Keeps JNDI resource configurations keyed by JNDI name, loads them from config/jndi_resource.xml
 * at start, and binds each one into a naming context built with the server's own context factory.
 * Mail-session entries are bound as JavaMailResource objects. Any other type is bound as a
 * JNDICustomResource that is also registered as an MBean, and its ObjectName is kept in
 * resourceNames so it can be unregistered later. Add, edit and delete calls change the naming
 * context first, then the in-memory map, then rewrite the whole XML file. Stop unbinds every entry
 * and the jmx/runtime binding made at start.
 */
package com.fensalor.bridge.jndi;

import com.fensalor.deploy.runtime.JavaMailResource;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;
import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.NotYetBoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The service implementation class of JNDI resource
 *
 */
public class JNDIResourceService extends Service implements JNDIResourceServiceMBean {
    /**
     * readConfig registers a catalog entry that pairs this public ID with CONFIG_LOCAL_ID and this
     * class's loader; saveConfig writes the same public and system IDs into the DOCTYPE, so files
     * it writes can be read back.
     */
    private static final String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor JNDIResource Bridge Configuration 1.0//EN";
    private static final String CONFIG_SYSTEM_ID = "http://dtds.example/jndiResource_1_0.dtd";
    private static final String CONFIG_LOCAL_ID = "com/fensalor/bridge/jndi/jndiResource_1_0.dtd";
    private static final String BRIDGE_CONFIG_FILE = "config/jndi_resource.xml";
    /**
     * saveConfig writes the full document here first and replaces BRIDGE_CONFIG_FILE only after
     * the write succeeds, so an IOException during writing leaves the previous config file
     * untouched.
     */
    private static final String TEMP_CONFIG_FILE = "config/jndi_resource.tmp";
    private static final String SERVICE_NAME = "JNDIResourceService";
    /**
     * getObjectName returns this constant whatever name the MBean server offers, so the service
     * always registers under its own service name.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * Source of truth for saveConfig, which rewrites every entry each time; a put under an
     * existing JNDI name replaces the earlier config.
     */
    private Map<String, JNDIResourceConfig> cpConfigs = Utils.newMap();
    /**
     * Only non-mail resources get an entry here, because registerJNDI registers an MBean only for
     * JNDICustomResource objects.
     */
    private Map<String, javax.management.ObjectName> resourceNames = Utils.newMap();

    public JNDIResourceService() {
        super(SERVICE_NAME);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    @Override
    protected void startService() throws Exception {
        setLogger(Logger.getLogger("bridge.JNDIResourceService"));
        // If the config file is absent, the map stays empty and only jmx/runtime gets bound; an
        // exception from any registerJNDI call ends startService and leaves the remaining entries
        // unbound.
        readConfig(cpConfigs);
        Context ctx = getInitialContext();
        for (JNDIResourceConfig config : cpConfigs.values()) {
            registerJNDI(config, ctx);
        }

        // A failure to bind the MBean server, for example because the name is already bound, is
        // only logged and does not stop the service.
        try {
            //register jmx/runtime object
            ctx.bind("jmx/runtime", Config.getMBeanServer());
        } catch (Exception ex) {
            log.info("jmx/runtime bound fail!");
        }
    }

    @Override
    protected void stopService() throws Exception {
        log.info(SERVICE_NAME + " shutting down...");
        Context ctx = getInitialContext();
        for (JNDIResourceConfig config : cpConfigs.values()) {
            // The MBean is unregistered before the name is unbound; NameNotFoundException is
            // ignored silently, and other exceptions are logged so the loop still reaches the next
            // entry.
            try {
                unregisterResource(config.getJndiName());
                ctx.unbind(config.getJndiName());
            } catch (NameNotFoundException n) {
                // already unbound
            } catch (Exception ex) {
                log.info(config.getJndiName() + " unbound fail!");
            }
        }

        try {
            //unregister jmx/runtime object
            ctx.unbind("jmx/runtime");
        } catch (Exception ex) {
            log.info("jmx/runtime unbound fail!");
        }
    }

    @Override
    public boolean addJndiResource(JNDIResourceConfig config) throws Exception {
        // Binding happens before the map and file change, so if bind fails (Context.bind rejects a
        // name that is already bound) neither cpConfigs nor the config file is touched.
        Context ctx = getInitialContext();
        registerJNDI(config, ctx);
        cpConfigs.put(config.getJndiName(), config);
        saveConfig();
        return true;
    }

    @Override
    public boolean editJndiResource(JNDIResourceConfig config) throws Exception {
        // Unknown names throw the unchecked NotYetBoundException before anything is unbound or
        // changed.
        if (!cpConfigs.containsKey(config.getJndiName())) {
            throw new NotYetBoundException();
        }

        Context ctx = getInitialContext();
        // The old resource is torn down in order (MBean, binding, then the factory's entry for the
        // name) before the new config is bound under the same name.
        unregisterResource(config.getJndiName());
        ctx.unbind(config.getJndiName());
        JNDICustomResourceFactory.removeObject(config.getJndiName());

        registerJNDI(config, ctx);
        cpConfigs.put(config.getJndiName(), config);
        saveConfig();
        return true;
    }

    @Override
    public boolean delJndiResource(String jndiName) throws Exception {
        // Any exception from unbind, MBean unregistration or the factory call stops the method
        // before cpConfigs and the config file change.
        Context ctx = getInitialContext();
        ctx.unbind(jndiName);
        unregisterResource(jndiName);
        JNDICustomResourceFactory.removeObject(jndiName);
        cpConfigs.remove(jndiName);
        saveConfig();
        return true;
    }

    @Override
    public Map<String, JNDIResourceConfig> getJndiResources() {
        // A read-only view of the live map, so callers see later additions and removals.
        return Collections.unmodifiableMap(cpConfigs);
    }

    @Override
    public JNDIResourceConfig getJndiResource(String jndiName) {
        return cpConfigs.get(jndiName);
    }

    @Override
    public boolean editJndiResource(String jndiName, String resType,
                                    boolean singleton, String factoryClass,
                                    String desc, List<String[]> constructs,
                                    Properties pros) throws Exception {
        // The stored config object is changed in place before editJndiResource runs, so its fields
        // already hold the new values in cpConfigs even if rebinding then throws.
        JNDIResourceConfig config = cpConfigs.get(jndiName);
        config.setJndiName(jndiName);
        config.setResourceType(resType);
        config.setSingleton(singleton);
        config.setFactoryClass(factoryClass);
        config.setDescription(desc);
        config.setBridgeProperties(pros);
        config.setConstructProperties(constructs);

        return editJndiResource(config);
    }

    @Override
    public boolean addJndiResource(String jndiName, String resType,
                                   boolean singleton, String factoryClass,
                                   String desc, List<String[]> constructs,
                                   Properties pros) throws Exception {
        // Builds a fresh config from the fields; addJndiResource then binds it and persists it.
        JNDIResourceConfig config = new JNDIResourceConfig();
        config.setJndiName(jndiName);
        config.setResourceType(resType);
        config.setSingleton(singleton);
        config.setFactoryClass(factoryClass);
        config.setDescription(desc);
        config.setBridgeProperties(pros);
        config.setConstructProperties(constructs);

        return addJndiResource(config);
    }

    private void unregisterResource(String jndiName) throws Exception {
        // remove returns null for mail-session entries and unknown names, in which case no MBean
        // is unregistered.
        javax.management.ObjectName name = resourceNames.remove(jndiName);
        if (name != null) {
            getMBeanServer().unregisterMBean(name);
        }
    }

    private boolean registerJNDI(JNDIResourceConfig config, Context ctx) throws Exception {
        // The type is matched by exact string; a javax.mail.Session entry gets a JavaMailResource
        // built from the bridge properties and no MBean.
        if ("javax.mail.Session".equals(config.getResourceType())) {
            JavaMailResource obj = new JavaMailResource(config.getJndiName(), config.getBridgeProperties());
            ctx.bind(config.getJndiName(), obj);
        } else {
            JNDICustomResource obj = new JNDICustomResource(config);
            ctx.bind(config.getJndiName(), obj);
            // The MBean is registered with a null name, so the name comes from the object itself;
            // objectName() is then stored for unregisterResource.
            getMBeanServer().registerMBean(obj, null);
            resourceNames.put(config.getJndiName(), obj.objectName());
        }

        // An immediate lookup means whatever the context does on lookup for this entry happens at
        // registration rather than on a client's first lookup; the result is discarded.
        if (config.isAutoStart()) {
            ctx.lookup(config.getJndiName());
        }

        return true;
    }

    private void saveConfig() throws IOException {
        File tempFile = Config.getFile(TEMP_CONFIG_FILE);
        XmlWriter out = null;
        try {
            out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
            out.writeXmlDeclaration("UTF-8");
            out.writeDocType("resources", CONFIG_PUBLIC_ID, CONFIG_SYSTEM_ID);
            out.writeln();
            out.writeStartTag("resources");
            // Elements are written in the map's iteration order, one per config.
            for (JNDIResourceConfig resource : cpConfigs.values()) {
                resource.writeXml(out);
            }
            out.writeEndTag("resources");
            out.close();
        } catch (IOException ex) {
            // The writer is closed and the temporary file deleted only when the writer was
            // created; the exception is always rethrown.
            if (out != null) {
                out.close();
                tempFile.delete();
            }
            throw ex;
        }
        File configFile = Config.getFile(BRIDGE_CONFIG_FILE);
        // File.renameTo may fail on some platforms when the target exists, so the old file is
        // deleted before the rename.
        configFile.delete();
        if (!tempFile.renameTo(configFile)) {
            throw new IOException("Cannot rename " + tempFile + " to " + configFile);
        }
    }

    /**
     * The parameter shadows the field; startService passes cpConfigs itself.
     */
    private void readConfig(Map<String, JNDIResourceConfig> cpConfigs) throws ScanException, IOException {
        File configFile = Config.getFile(BRIDGE_CONFIG_FILE);
        if (configFile == null || !configFile.exists()) return;
        Resolver resolver = new Resolver();
        resolver.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID, getClass().getClassLoader());
        XmlReader in = XmlReader.open(configFile, resolver);
        try {
            in.takeStart("resources");
            // Each resource element becomes one config; a later element with the same JNDI name
            // replaces an earlier one in the map.
            while (in.atStart("resource")) {
                JNDIResourceConfig cpConfig = new JNDIResourceConfig();
                cpConfig.loadFromPropertiesFile(in);
                cpConfigs.put(cpConfig.getJndiName(), cpConfig);

            }
        } finally {
            in.close();
        }
    }

    @Override
    public List<Map<String, Object>> getAllJndiResources() {
        // Produces one property map per stored config in map order; null values are skipped.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String key : cpConfigs.keySet()) {
            JNDIResourceConfig config = cpConfigs.get(key);
            if (null != config) {
                list.add(config.toMapProperties());
            }
        }

        return list;
    }

    @Override
    public Map<String, Object> findJndiResource(String jndiName) {
        // Returns null for an unknown name instead of throwing.
        JNDIResourceConfig config = cpConfigs.get(jndiName);
        if (null != config) {
            return config.toMapProperties();
        }
        return null;
    }

    @Override
    public boolean saveOrUpdateJndiResource(Map<String, Object> map) throws Exception {
        // Upsert by JNDI name: an existing name goes through the full unbind-and-rebind path with
        // the new config object; a null map is ignored and still returns true.
        if (null != map) {
            JNDIResourceConfig config = new JNDIResourceConfig();
            config.fromMapProperties(map);
            if (cpConfigs.containsKey(config.getJndiName())) {
                editJndiResource(config);
            } else {
                addJndiResource(config);
            }
        }

        return true;
    }

    /**
     * A new InitialContext is built on every call, with the server's context factory and URL
     * package prefix set explicitly.
     */
    private Context getInitialContext() throws NamingException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        return new InitialContext(env);
    }
}
