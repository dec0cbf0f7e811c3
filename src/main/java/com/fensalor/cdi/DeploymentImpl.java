/*
 * Describes an application to Weld as a CDI11Deployment: the bean archives handed to the
 * bootstrap, the extensions found through the application and module class loaders, and a
 * deployment-level service registry created lazily. The archive list starts with a root archive
 * built over the application archive, followed by that archive's children. Classes found in no
 * archive can be placed in a shared extension archive by loadBeanDeploymentArchive. The
 * constructor needs app.getWeldBootstrap() to be set already, and cleanUp empties and drops all
 * state.
 */
package com.fensalor.cdi;

import com.fensalor.cdi.bda.AppBeanDeploymentArchive;
import com.fensalor.cdi.bda.ExtBeanDeploymentArchive;
import com.fensalor.cdi.bda.RootBeanDeploymentArchive;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.api.ServiceRegistry;
import com.fensalor.org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.CDI11Deployment;
import com.fensalor.org.jboss.weld.bootstrap.spi.Metadata;
import com.fensalor.util.DynamicClassLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.enterprise.inject.spi.Extension;

public class DeploymentImpl implements CDI11Deployment {

    private SimpleServiceRegistry simpleServiceRegistry = null;
    private AppBeanDeploymentArchive appBeanDeploymentArchive;
    private J2EEApplication app;
    /**
     * Holds extensions in discovery order: the application loader's first, then each module's new
     * ones, then any added through addExtension.
     */
    private List<Metadata<Extension>> extensions = new ArrayList<Metadata<Extension>>();
    
    private List<BeanDeploymentArchive> beanDeploymentArchives = new ArrayList<BeanDeploymentArchive>();
    /**
     * Collects bean classes found in no other archive; it starts empty and is filled only by
     * loadBeanDeploymentArchive.
     */
    private ExtBeanDeploymentArchive extBDA;
    
    public DeploymentImpl(J2EEApplication app) {
        extBDA = new ExtBeanDeploymentArchive();
        this.app = app;
        this.appBeanDeploymentArchive = new AppBeanDeploymentArchive(app);
        this.beanDeploymentArchives.add(new RootBeanDeploymentArchive(app, appBeanDeploymentArchive));
        this.beanDeploymentArchives.addAll(appBeanDeploymentArchive.getBeanDeploymentArchives());
        loadExtension();
    }

    private void loadExtension() {
        // Read from the app, so the bootstrap must be stored there before construction, as
        // startCDIContainer does.
        WeldBootstrap bootstrap = app.getWeldBootstrap();

        DynamicClassLoader appClassLoader = app.getClassLoader();
        // Application-level results are added without the duplicate check; only module results are
        // compared against the list.
        Iterable<Metadata<Extension>> appExts = bootstrap.loadExtensions(appClassLoader);
        if (appExts != null) {
            for (Metadata<Extension> ext : appExts) {
                extensions.add(ext);
            }
        }
        for (J2EEModule module : app.getModuleList()) {
            // Extensions are loaded once for the application loader and once per module with that
            // module loader as context loader; an extension class already added is skipped.
            ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
            try {
                ClassLoader classLoader = module.getClassLoader(); 
                Thread.currentThread().setContextClassLoader(classLoader);
                Iterable<Metadata<Extension>> exts = bootstrap.loadExtensions(classLoader);
                if (exts != null) {
                    for (Metadata<Extension> ext : exts) {
                        if (hasExtension(ext)) {
                            continue;
                        }
                        extensions.add(ext);
                    }
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCL);
            }
        }
    }

    private boolean hasExtension(Metadata<Extension> ext) {
        for (Metadata<Extension> known : extensions) {
            // Compares runtime Class objects, so the same class name loaded by two different
            // module loaders counts as two extensions, and both are kept.
            if (known.getValue().getClass() == ext.getValue().getClass()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
        return beanDeploymentArchives;
    }

    @Override
    public Iterable<Metadata<Extension>> getExtensions() {
        return extensions;
    }

    public void addExtension(Metadata<Extension> metadata){
        extensions.add(metadata);
    }
    
    @Override
    public ServiceRegistry getServices() {
        // Created on the first call and reused after that; cleanUp calls cleanup on it only if it
        // was created.
        if (simpleServiceRegistry == null) {
            simpleServiceRegistry = new SimpleServiceRegistry();
        }
        return simpleServiceRegistry;
    }
    
    /**
     * Returns the archive that already holds the class, if there is one. Otherwise it adds the
     * class to the extension archive when absent, attaches that archive as a child of every listed
     * archive and to the list itself, and returns it.
     */
    public BeanDeploymentArchive loadBeanDeploymentArchive(Class<?> beanClass) {
        BeanDeploymentArchive beanDeploymentArchive = getBeanDeploymentArchive(beanClass);
        if (beanDeploymentArchive != null)
            return beanDeploymentArchive;
        
        String beanClassName = beanClass.getName();
        if (!extBDA.getBeanClasses().contains(beanClassName)) {
            extBDA.addBeanClass(beanClass);
        }
        
        for (BeanDeploymentArchive oldBDA : beanDeploymentArchives) {
            oldBDA.getBeanDeploymentArchives().add(extBDA);
        }
        this.beanDeploymentArchives.add(extBDA);
        return extBDA;
    }
    
    public BeanDeploymentArchive getBeanDeploymentArchive(Class<?> beanClass) {
        if(beanClass == null){
            return null;
        }
        String beanClassName = beanClass.getName();
        
        // Searches each child of the application archive, then that child's own children one level
        // down, and finally the extension archive; the first match wins, and the root archive
        // itself is not searched.
        Collection<BeanDeploymentArchive> bdas = appBeanDeploymentArchive.getBeanDeploymentArchives();
        for(BeanDeploymentArchive bda : bdas){
            if(bda.getBeanClasses().contains(beanClassName))
                return bda;
            
            if(!bda.getBeanDeploymentArchives().isEmpty())
                for(BeanDeploymentArchive subbda : bda.getBeanDeploymentArchives()){
                    if(subbda.getBeanClasses().contains(beanClassName))
                        return subbda;
                }
        }
     
        if (extBDA.getBeanClasses().contains(beanClassName)) {
            return extBDA;
        }

        return null;
    }
    
    public AppBeanDeploymentArchive getAppBeanDeploymentArchive(){
        return appBeanDeploymentArchive;
    }
    
    /**
     * After this, app and the archive fields are null, so lookups with a non-null class throw
     * NullPointerException if called again.
     */
    public void cleanUp() {
        if(this.beanDeploymentArchives !=null){
            this.beanDeploymentArchives.clear();
        }
        
        if(this.extensions!=null){
            this.extensions.clear();
        }
        
        if(this.simpleServiceRegistry!=null){
            this.simpleServiceRegistry.cleanup();
        }
        
        if(this.appBeanDeploymentArchive!=null){
            this.appBeanDeploymentArchive.cleanup();
        }
        this.appBeanDeploymentArchive = null;
            
        this.app = null;
        
        extBDA.cleanup();
        extBDA = null;
    }
}
