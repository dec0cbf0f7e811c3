/*
 * Adapts an AppClientModule to the Invocation base class: environment, module and application
 * contexts, class loader and main class all come from the module, and the client container is its
 * own container object. Pre- and post-invoke add nothing, and a failure given to doPostInvoke is
 * returned unchanged. The module's application may be null, and each application-dependent method
 * then falls back to a null AppContext, the default security realm, or no encrypted password
 * transfer.
 */
package com.fensalor.client;

import com.fensalor.deploy.runtime.AppClientModule;
import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.invocation.Invocation;
import com.fensalor.security.Security;

/**
 * The invocation of an application client: the client module's main class running in the client
 * container, with the module's environment and class loader.
 */
public class ClientContainer extends Invocation {
    private final AppClientModule module;

    public ClientContainer(AppClientModule module) {
        this.module = module;
    }

    public EnvContext getEnvContext() {
        return module.getEnvContext();
    }

    public ModuleContext getModuleContext() {
        return module.getModuleContext();
    }

    public AppContext getAppContext() {
        // A module with no enclosing application has no application context.
        J2EEApplication app = module.getApplication();
        return app == null ? null : app.getAppContext();
    }

    public Object getComponent() {
        return module.getMainClass();
    }

    public J2EEModule getJ2EEModule() {
        return module;
    }

    public Object getContainer() {
        return this;
    }

    protected ClassLoader getClassLoader() {
        return module.getClassLoader();
    }

    protected void doPreInvoke() throws Exception {
    }

    protected Throwable doPostInvoke(Throwable t) {
        return t;
    }

    /**
     * Without an application the server's default realm is used.
     */
    protected String currentRealm() throws Exception {
        J2EEApplication app = module.getApplication();
        return app == null ? Security.getDefaultRealm() : app.getRealmName();
    }

    protected boolean isPwdTransEncrypted() {
        J2EEApplication app = module.getApplication();
        return app != null && app.isPwdTransEncrypted();
    }
}
