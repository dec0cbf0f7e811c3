/*
 * Builds and runs the pooled data sources and multi data sources described in
 * config/simpledatasource.xml, and lets management calls change them at runtime. startService
 * reads the file into two config lists. It then creates one CPDataSource per pool and one
 * MultiDataSource per multi entry, giving each multi entry the shared pool map. bindAndStart binds
 * every object in JNDI and starts it. The add, edit and remove operations update the two
 * name-keyed maps, the JNDI bindings and, for pools, the MBean registrations. Most of them then
 * call saveConfig, which rewrites the file from the maps while holding each map's lock.
 */
package com.fensalor.jdbc.simple;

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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

public class JDBCService extends Service implements JDBCServiceMBean{

    /**
     * Pools keyed by their configured name. The same map object is handed to every
     * MultiDataSource, and saveConfig and the pool operations lock on it.
     */
    private Map<String, CPDataSource> cpDataSources = Utils.newMap();
    /**
     * Multi data sources keyed by configured name; edits, removals and saveConfig lock on this
     * map.
     */
    private Map<String,MultiDataSource> multiDataSources = Utils.newMap();

    /**
     * Resolved through Config.getFile. It is read once at start and replaced by saveConfig after
     * each saving change.
     */
    public static final String JDBC_CONNECTIONPOOL_CONFIG_FILE = "config/simpledatasource.xml";

    /**
     * saveConfig writes here first and renames this file over the live one only after the write
     * completes, so a failed write leaves the old configuration in place.
     */
    private static final String TEMP_CONFIG_FILE = "config/simpledatasource.tmp";

    /**
     * readConfig registers this public ID with the Resolver against the class-path DTD named by
     * CONFIG_LOCAL_ID.
     */
    static final String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor Simple Data Source Configuration 1.0//EN";
    static final String CONFIG_SYSTEM_ID = "http://www.vendor.example/dtds/simpledatasources_1_0.dtd";
    static final String CONFIG_LOCAL_ID = "com/fensalor/jdbc/simple/simpledatasources_1_0.dtd";

    /**
     * (non-Javadoc)
     * @see com.fensalor.service.Service#startService()
     */
    @Override
    protected void startService() throws Exception {
        //获得jdbc的logger
        setLogger(Logger.getLogger("JDBC.JDBCService"));
        //声明config对象
        List<CPConfig> cpConfigs = Utils.newList();
        // Both lists start empty and are filled by readConfig in document order.
        List<MultiDSConfig> mdsConfigs = Utils.newList();
        //读取配置文件
        readConfig(cpConfigs,mdsConfigs);
        //创建dataSource 对象
        for (CPConfig config: cpConfigs){
            // Each pool receives this service as a constructor argument along with its config.
            CPDataSource cpDataSource = new CPDataSource(config, this);
            cpDataSources.put(config.getName(), cpDataSource);
        }

        //创建multiple datasource 对象
        for (MultiDSConfig multiDSConfig: mdsConfigs){
            // Multi sources are built only after every pool is in cpDataSources, since each one
            // receives that map.
            MultiDataSource mDataSource = new MultiDataSource(multiDSConfig,cpDataSources);
            multiDataSources.put(multiDSConfig.getName(), mDataSource);
        }
        
        //绑定和启动dataSource
        bindAndStart();
    }

    //绑定和启动所有dataSource
    private void bindAndStart() throws Exception {
        // Every pool in the map is bound and started before any multi source starts.
        Context ctx = new InitialContext();
        for (CPDataSource cpDataSource : cpDataSources.values()) {
            ctx.bind(cpDataSource.getConnectionPool().getJndiName(), cpDataSource);
            cpDataSource.start();
            // With a null name, JMX takes the ObjectName from the pool object itself during
            // registration.
            getMBeanServer().registerMBean(cpDataSource.getConnectionPool(), null);
        }
        for (MultiDataSource mDataSource : multiDataSources.values()) {
            ctx.bind(mDataSource.getConfig().getJndiName(), mDataSource);
            mDataSource.start();
        }
    }

    //读配置文件
    private void readConfig(List<CPConfig> cpConfigs,List<MultiDSConfig> mdsConfigs) throws ScanException, IOException {
        //在config的目录下找到配置文件
        File configFile = Config.getFile(JDBC_CONNECTIONPOOL_CONFIG_FILE);
        //创建Resolver对象
        Resolver resolver = new Resolver();
        //注册 dtd
        resolver.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID, this.getClass().getClassLoader());

        // The file must hold a datasources element whose datasource children all come before its
        // multi-datasource children, since each loop stops at the first element of another kind.
        XmlReader in = XmlReader.open(configFile, resolver);
        // The finally block closes the reader even when a ScanException stops parsing part way.
        try {
            //读取datasource节点
            in.takeStart("datasources");
            // loadFromPropertiesFile consumes the whole element, which moves the reader on to the
            // next sibling for this test.
            while(in.atStart("datasource")) {
                CPConfig cpConfig = new CPConfig();
                cpConfig.loadFromPropertiesFile(in);
                cpConfigs.add(cpConfig);
            }

            while (in.atStart("multi-datasource")) {
                MultiDSConfig  mdsConfig = new MultiDSConfig();
                mdsConfig.loadFromPropertiesFile(in);
                mdsConfigs.add(mdsConfig);   
            }
        } finally {
            //读取结束
            in.close();
        }
    }

    /**
     * 关闭dataSource
     * (non-Javadoc)
     * @see com.fensalor.service.Service#stopService()
     */
    @Override
    protected void stopService() throws Exception {
        log.info("JDBCService shutting down...");
        // Every pool gets a stop attempt. A failure is remembered instead of ending the loop, and
        // only the last one is rethrown once all pools have been tried.
        Exception exception = null;
        for (CPDataSource cpDataSource : cpDataSources.values()) {
            try {
                cpDataSource.stop();
            }
            catch (Exception e) {
                exception = e;
            }
        }
        if (exception != null)
            throw exception;
    }

      /**
     * 添加一个datasource
     */
    @Override
    public ObjectName addJdbcResource(Map<String, Object> values) throws Exception{
        //通过Map values 生成CPConfig
        CPConfig config = new CPConfig(values);
        //通过config来生成datasource
        CPDataSource cpDataSource = new CPDataSource(config, this);
        //让datasource动起来
        Context ctx = new InitialContext();
        // Binds and starts the pool before it is added to the map. If bind or start fails, the map
        // stays unchanged, and a failed start undoes the bind. Like remove, this saves the config
        // file once the pool is in the map.
        ctx.bind(config.getJndiName(), cpDataSource);
        try {
            cpDataSource.start();
        }
        catch (Exception ex) {
            ctx.unbind(config.getJndiName());
            throw ex;
        }
        // The MBean is registered only after start succeeded, and its ObjectName is what this
        // method returns.
        getMBeanServer().registerMBean(cpDataSource.getConnectionPool(), null);
        
        // The put happens under the map's lock, the same lock saveConfig holds while it iterates
        // the pools.
        synchronized (cpDataSources) {
            cpDataSources.put(config.getName(), cpDataSource);
        }
        saveConfig();
        
        return cpDataSource.getConnectionPool().objectName();
    }

    /**
     * 修改一个datasource
     */
     @Override
     public ObjectName editJdbcResource(Map<String, Object> values) throws Exception{

        // The name in values selects the existing pool, and the remaining values replace its
        // settings.
        CPConfig config = new CPConfig(values);
        String newjndi = config.getJndiName();
        String oldjndi = null;
        CPDataSource tmp = null;
        synchronized (cpDataSources) {
            Set<String> keys = cpDataSources.keySet();
            // A linear scan for an exact key match, which gives the same pool as a direct get.
            for (String key : keys) {
                if (key.equals(config.getName())) {
                    tmp = cpDataSources.get(key);
                    oldjndi = tmp.getConnectionPool().getJndiName();
                    break;
                }
            }
            // The running pool object keeps its identity: its config is updated in place, no new
            // MBean is registered, and the returned ObjectName is the existing one.
            tmp.getConnectionPool().getConfig().updateConfig(config);
            // Rebinds only when the JNDI name changed. With old jdbc/a and new jdbc/b, the same
            // object is unbound from jdbc/a and bound at jdbc/b.
            if(!newjndi.equals(oldjndi)) {
                Context ctx = new InitialContext();
                ctx.unbind(oldjndi);
                ctx.bind(config.getJndiName(), tmp);
            }
        }
        saveConfig();
        return tmp.getConnectionPool().objectName();
     }

     /**
     * 删除一个datasource
     */
     @Override
     public boolean removeJdbcResource(String name) throws Exception{

        Context ctx = new InitialContext();

        String tmp = null;
        CPDataSource removed;
        // The pool is stopped and removed from the map under the lock; unbinding and MBean
        // unregistration follow outside it.
        synchronized (cpDataSources) {         
            Set<String> keys = cpDataSources.keySet();
            for (String key : keys) {
                if (key.equals(name)) {
                    tmp = key;
                    cpDataSources.get(key).stop();
                    break;
                }
            }       
            removed = cpDataSources.remove(tmp);     
        }
        ctx.unbind(removed.getConnectionPool().getJndiName());
        getMBeanServer().unregisterMBean(removed.getConnectionPool().objectName());

        saveConfig();

        // Returns true whenever it completes, and failures surface as exceptions.
        return true;
     }

     /**
      * Writes every pool config and then every multi config into the temp file, then swaps it in
      * for the live file. Each map is locked only while its entries are written.
      */
     public void saveConfig() throws IOException {
        File tempFile = Config.getFile(TEMP_CONFIG_FILE);

        XmlWriter out = null;
        try {
            // The file is written as UTF-8, matching the encoding named in the XML declaration.
            out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
            out.writeXmlDeclaration("UTF-8");
            out.writeDocType("datasources",null, null);
            out.writeln();
            out.writeStartTag("datasources");

            // Pools are written before multi sources, the order readConfig expects when it reads
            // the file back.
            synchronized (cpDataSources) {
                Collection<CPDataSource> tmpDataSources = cpDataSources.values();
                for(CPDataSource dataSource : tmpDataSources) {
                    dataSource.getConnectionPool().getConfig().writeXml(out);
                } 
            }
            
            synchronized (multiDataSources) {
                Collection<MultiDataSource> tmpDataSources = multiDataSources.values();
                for(MultiDataSource dataSource : tmpDataSources) {
                    dataSource.getConfig().writeXml(out);
                } 
            }
            
            out.writeEndTag("datasources");
            // Closing before the swap flushes the writer, so the renamed file is complete.
            out.close();
        }
        catch (IOException ex) {
            // On a write failure the partial temp file is closed and deleted and the error
            // rethrown, leaving the live file untouched.
            if (out != null){
                out.close();
                tempFile.delete();               
            }
            throw ex;
        }
        // Reached only after a complete write. The live file is deleted and the temp file renamed
        // onto its path.
        File configFile = Config.getFile(JDBC_CONNECTIONPOOL_CONFIG_FILE);
        configFile.delete();
        tempFile.renameTo(configFile);
    }

     @Override
     public void addMultiJdbcResource(Map<String, Object> values) throws Exception{
        //通过Map values 生成MDSConfig
        MultiDSConfig config = new MultiDSConfig(values);
        //通过config来生成multiDataSource
        MultiDataSource cpDataSource = new MultiDataSource(config, cpDataSources);
        //让datasource动起来
        Context ctx = new InitialContext();
        // Bound and started before entering the map, so a failure in bind or start leaves the map
        // unchanged.
        ctx.bind(config.getJndiName(), cpDataSource);
        cpDataSource.start();
        synchronized (cpDataSources) {
            multiDataSources.put(config.getName(), cpDataSource);
            
        }
    }


     @Override
     public void editMultiJdbcResource(Map<String, Object> values) throws Exception{

        //通过Map values 生成MDSConfig
        MultiDSConfig config = new MultiDSConfig(values);
        String newjndi = config.getJndiName();
        String oldjndi = null;
        MultiDataSource tmp = null;
        // Under the lock the multi source is stopped, given the new settings and started again,
        // then rebound if its JNDI name changed.
        synchronized (multiDataSources) {
            Set<String> keys = multiDataSources.keySet();
            for (String key : keys) {
                if (key.equals(config.getName())) {
                    tmp = multiDataSources.get(key);
                    tmp.stop();
                    oldjndi = tmp.getConfig().getJndiName();
                    break;
                }
            }
            tmp.getConfig().updateConfig(config);
            tmp.start();
            if(!newjndi.equals(oldjndi)) {
                Context ctx = new InitialContext();
                ctx.unbind(oldjndi);
                ctx.bind(config.getJndiName(), tmp);
            }
        }
        saveConfig();
     }

     @Override
     public boolean removeMultiJdbcResource(String name) throws Exception{
        Context ctx = new InitialContext();

        String tmp = null;
        MultiDataSource removed;
        // Stops and removes the named multi source under the lock, then unbinds its JNDI name
        // outside it and saves the file.
        synchronized (multiDataSources) {
            
            Set<String> keys = multiDataSources.keySet();
            for (String key : keys) {
                if (key.equals(name)) {
                    tmp = key;
                    multiDataSources.get(key).stop();
                    break;
                }
            }       
            removed = multiDataSources.remove(tmp);     
            
        }
        ctx.unbind(removed.getConfig().getJndiName());

        saveConfig();

        return true;
     }
}
