/*
 * Provides the embeddable EJB container on top of the embedded server. create deploys each EJB
 * module found on, or selected from, the class path as an application under one application name,
 * starts each one and keeps the started list. close stops those applications on the server's task
 * thread, removes them from the deployer's user application list and logs the process out. A
 * static field allows only one container at a time: create checks it and close clears it, both
 * under the class monitor. getContext returns the naming context taken from the server when the
 * container was built.
 */
package com.fensalor.embed;

import com.fensalor.deploy.runtime.DeploymentException;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;

public class EmbedEJBContainer extends EJBContainer {

    static final Logger log = Logger.getLogger("Embed");
    
    /**
     * Used as the application name when neither the properties nor a system property supply
     * javax.ejb.embeddable.appName.
     */
    public static final String DEFAULT_APP_NAME="EmbedEJB_";
    
    final EmbedServer server;
    /**
     * The applications started by create, in module order. close stops and unregisters exactly
     * these.
     */
    final List<J2EEApplication> apps;
    private Context context;
    public EmbedEJBContainer(EmbedServer server, 
                             List<J2EEApplication> apps) throws Exception {
        this.server = server;
        this.apps = apps;
        // server.getContext blocks until the server is running, and it wraps any failure, so
        // construction fails with NamingException if the server cannot start.
        this.context = server.getContext();
    }

    @Override
    public void close() {
        // Uses the same class monitor as the static synchronized create. Clearing the singleton
        // first lets a new container be created even if the shutdown below fails.
        synchronized (EmbedEJBContainer.class) {
            ejbContainer = null;
        }
        try {
            // The stops run on the server's task thread, and executeSyncTask waits for them. This
            // means every application has been stopped before its deployer entry is removed. An
            // exception from one stop does not prevent the others.
            server.executeSyncTask(new Callable() {
                    public Object call() throws Exception {
                        server.ensureStart();
                        for(J2EEApplication app: apps) {
                            try {
                                app.stop();
                            } catch(Exception ex) {}
                        }
                        return null;
                    }
                });
            // For each stopped application, the deployer's user list is rebuilt without any entry
            // whose name equals that application's name.
            for(J2EEApplication app: apps) {
                J2EEDeployer deployer = (J2EEDeployer)Config.getService(J2EEDeployer.OBJECT_NAME);
                List<J2EEApplication> result = new ArrayList<J2EEApplication>();
                List<J2EEApplication> userApps = deployer.getUserApps();
                for(J2EEApplication userApp : userApps) {
                    if(!app.getName().equals(userApp.getName())) {
                        result.add(userApp);
                    }
                }
                deployer.setUserApps(result);
            }
            server.logout();
        } catch(Exception ex) {
            // Any failure here is only logged at debug level, so close never throws to the caller.
            log.debug(ex.toString(), ex);
        }
    }

    @Override
    public Context getContext() {       
        // The server loader stays installed on the calling thread after this returns, so later
        // class loading on that thread goes through it.
        java.lang.Thread.currentThread().setContextClassLoader(server.getContextLoader());
        return context;
    }

    /**
     * The single live container, guarded by the class monitor.
     */
    private static EmbedEJBContainer ejbContainer = null;
    
    static synchronized EmbedEJBContainer create(EmbedServer server, 
                                                 Map props) throws Exception {
        // Only one container may exist until close clears this field.
        if(ejbContainer != null) {
            throw new EJBException("EJBContainer already created.");
        }
        server.ensureStart();
        J2EEDeployer deployer = (J2EEDeployer)Config.getService(J2EEDeployer.OBJECT_NAME);
        if(deployer == null) {
            throw new DeploymentException("Deploy service not start.");
        }
        // Resolution order is the property map, then the system property, then the default.
        String appName = getProperty(props, "javax.ejb.embeddable.appName", 
                                     DEFAULT_APP_NAME);
        Object modulesValue = props.get("javax.ejb.embeddable.modules");
        Object[] modules = null;
        if(modulesValue != null) {
            // Accepts either an array or a single value. For example, the string "orders" becomes
            // the one-element array {"orders"}.
            if(modulesValue.getClass().isArray()) {
                modules = (Object[])modulesValue;
            } else {
                modules = new Object[] {modulesValue};
            }
        }
        List<File> moduleFiles = null;        
        // A missing or empty modules value means every EJB module on the class path is deployed.
        if(modules == null || modules.length <= 0) {
            moduleFiles = searchEJBModules();
        } else {
            moduleFiles = selectEJBModules(modules);
        }
        ArrayList<J2EEApplication> apps = 
            new ArrayList<J2EEApplication>();
        // Each module file becomes its own application. All of them share appName.
        for(File mf : moduleFiles) {
            J2EEApplication app = new J2EEApplication(appName, 
                                                      mf.getAbsolutePath(), null);
            app.setApplicationName(appName);
            // As the deployer does, its files go under the domain's deploy/, here in a directory
            // named after the module file, the name a standalone module takes for its own.
            app.setInstallDir(Config.getFile("deploy/" + mf.getName().replaceFirst("(?i)\\.jar$", "")));
            // Keys must be role names and values String arrays of users, otherwise the casts throw
            // and create fails. Each role is assigned to every deployed application.
            Map roleMap = (Map)props.get("fensalor.app.role.map");
            if(roleMap != null) {
                for(Object entryObj: roleMap.entrySet()) {
                    Map.Entry entry = (Map.Entry)entryObj;
                    String role = (String)entry.getKey();
                    String[] users = (String[])entry.getValue();
                    app.assignRole(role, users, null);
                }
            }
            // Registers the application with the deployer only when no user application already
            // carries appName. The application is started below either way.
            List<J2EEApplication> userApps = deployer.getUserApps();
            boolean theSameAppExist = false;
            for(J2EEApplication userApp : userApps) {
                if(appName.equals(userApp.getName())) {
                    theSameAppExist = true;
                    break;
                }
            }
            if(!theSameAppExist) {
                userApps.add(app);
                deployer.setUserApps(userApps);
            }
            app.start();
            apps.add(app);
        }
        ejbContainer = new EmbedEJBContainer(server, apps);
        return ejbContainer;
    }   
    
    /**
     * Returns class path entries, in class path order, that are either one of the given File
     * objects or an EJB module whose name matches one of the given strings. Null modules are
     * skipped, and non-File values are compared by toString. A File that is not on the class path
     * is never returned. Any error while inspecting an entry skips only that entry.
     */
    private static List<File> selectEJBModules(Object[] modules) {
        ArrayList<File> list = getClassPaths();
        HashSet<File> files = new HashSet<File>();
        HashSet<String> names = new HashSet<String>();
        for(Object md : modules) {
            if(md == null) {
                continue;
            }
            if(md instanceof File) {               
                files.add((File)md);
            } else {
                names.add(md.toString());
            }
        }        
        ArrayList<File> mdlList = new ArrayList<File>();
        for(File f : list) {
            // The HashSet compares by File.equals, which compares the path as written. A File
            // given as a relative path therefore does not match its absolute class path entry.
            if(files.contains(f)) {
                mdlList.add(f);
                continue;
            }
            try {
                ModuleType type = ModuleType.getModuleType(f);
                if(type != null && type == ModuleType.EJB) {
                    String name = f.getName();
                    // Strips only the last extension before comparing. For example,
                    // "orders-ejb.jar" gives "orders-ejb", and "a.b.jar" gives "a.b".
                    int ei = name.lastIndexOf('.');
                    if(ei >= 0) {
                        name = name.substring(0, ei);
                    }
                    if(names.contains(name)) {
                        mdlList.add(f);
                        continue;
                    } 
                    // If the file name did not match, the module's declared name is tried instead.
                    EJBModule mdl = EJBModule.open(f);
                    if(mdl != null) {                       
                        name = mdl.getModuleName();
                        if(name != null && names.contains(name)) {
                            mdlList.add(f);
                        }
                    }
                }
            } catch(Exception e) {}
        }
        return mdlList;
    }
    
    /**
     * Collects every class path entry that ModuleType classifies as EJB. Entries that fail
     * classification are logged as warnings and skipped.
     */
    private static List<File> searchEJBModules() {
        ArrayList<File> files = new ArrayList<File>();
        ArrayList<File> list = getClassPaths();
        for(File f: list) {
            try {               
                log.debug("search EJB Module in " + f);
                ModuleType type = ModuleType.getModuleType(f);
                if(type != null && type == ModuleType.EJB) {
                    files.add(f);
                }
            } catch(Exception ex) {
                log.warning(f.toString(), ex);
            }
        }
        return files;
    }
    
    /**
     * Splits java.class.path on the platform separator, trims each part and keeps only paths that
     * exist. An empty class path splits into one empty string, and new File("") does not exist, so
     * the result is an empty list.
     */
    private static ArrayList<File> getClassPaths() {
        ArrayList<File> list = new ArrayList<File>();
        String classpaths = System.getProperty("java.class.path", "");
        for(String s : classpaths.split(File.pathSeparator)) {
            s = s.trim();
            if(s != null) {
                File path = new File(s);
                if(path.exists()) {
                    list.add(path);
                }
            }
        }
        return list;
    }  
    
    /**
     * A value from the map wins and is converted with toString. A null map falls through to the
     * system property and then to the default.
     */
    private static String getProperty(Map props, String key, String defaultValue) {
        Object val = props == null ? null : props.get(key);
        if(val != null) {
            return val.toString();
        }
        return System.getProperty(key, defaultValue);
    }

}
