/*
 * Represents one call into a bean, carrying the container, the component, the method descriptor,
 * the bean context and the client and current transactions. Environment, module, application,
 * realm and class-loader queries are answered by the container. doPreInvoke, for non-internal
 * methods, refuses calls into an undeployed container, checks method permission and then switches
 * to the container's run-as identity; doPostInvoke reverts that switch. The run-as impersonation
 * token is resolved once per container and stored on it, with a sentinel recording failure.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.invocation.Invocation;
import com.fensalor.security.RoleMapper;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;
import com.fensalor.util.StringManager;

import java.security.Principal;
import java.util.concurrent.locks.Lock;

import javax.security.auth.x500.X500Principal;
import javax.transaction.Transaction;

public final
class EJBInvocation
    extends Invocation
{
    private static final StringManager sm = StringManager.getManager();

    public final Container container;
    public final Component component;
    public final MethodDesc method;
    public int invokeType;
    public final boolean isLocal;
    public Context context;
    public Transaction clientTx;
    public Transaction currentTx;
    private Principal caller;
    boolean tx_inited, singletonInitFailed;
    Lock lock;
    boolean wasCancelCalled = false;
    EjbFutureTask<?> futureTask;

    private boolean impersonated;

    public EJBInvocation(Container cont, Context ctx, Component comp, MethodDesc method) {
        this.container = cont;
        this.context = ctx;
        this.component = comp;
        this.method = method;
        // A null method descriptor counts as a remote call.
        this.isLocal = method != null && method.isLocal();
    }

    @Override
    public EnvContext getEnvContext() {
        return container.getEnvContext();
    }

    @Override
    public ModuleContext getModuleContext() {
        return container.getModuleContext();
    }

    @Override
    public AppContext getAppContext() {
        return container.getAppContext();
    }

    @Override
    public Object getComponent() {
        // Returns the bean context, not the component field.
        return context;
    }

    @Override
    public J2EEModule getJ2EEModule() {
        return container.getEJBModule();
    }

    @Override
    public Object getContainer() {
        return container;
    }

    public Principal getCallerPrincipal() {
        // Looked up once and cached; setSecurityIdentity later overwrites it with the user seen
        // before impersonation.
        if (caller == null)
            caller = Security.getCurrentUser();
        return caller;
    }

    protected void doPreInvoke() throws Exception {
        // Null or internal methods skip every check. Otherwise the order is: undeployed check,
        // then permission check, then identity switch, so permission is judged as the real caller.
        if (method == null || method.isInternal())
            return;
        if (container.isUndeployed()) {
            throw new ContainerException.NO_SUCH_OBJECT(
                sm.get("CONTAINER_UNDEPLOYED"));
        }
        checkAccess();
        setSecurityIdentity();
    }

    protected Throwable doPostInvoke(Throwable exception) {
        // Reverts only what doPreInvoke switched; the exception is returned unchanged.
        if (method == null || method.isInternal())
            return exception;
        restoreSecurityIdentity();
        return exception;
    }

    private void checkAccess() throws ContainerException {
        if (method.isInternal() || method.isUnchecked())
            return;
        // Refused if a required client-cert login is missing or the container denies method
        // permission.
        if (isClientCertViolated() || !container.checkMethodPermission(this)) {
            throw new ContainerException.ACCESS(
                sm.get("ACCESS_DENIED", caller, method.getMethod().toString()));
        }
    }

    /**
     * @return true if a client-cert login is required but the caller
     *              isn't an X500Principal.
     */
    private boolean isClientCertViolated() {
        String login = container.getEJBModel()
            .getProperty("webservice-port-need-client-cert-login");
        // The property is compared case-insensitively; null or any other value means no
        // client-cert requirement.
        if(login != null && "true".equalsIgnoreCase(login)) {
            Principal caller = getCallerPrincipal();
            return !(caller instanceof X500Principal);
        }
        return false;
    }

    /**
     * Stored in container.runAsToken when no principal maps to the run-as role or token lookup
     * throws, so the failure is remembered instead of retried on each call.
     */
    private static final Object InvalidToken = new Object();

    private void setSecurityIdentity() {
        if(container.runAsRole == null)
            return;
        SecurityController ssc = Security.getSecurityController();
        Object token = container.runAsToken;
        // Double-checked: an unlocked read first, then a re-read under the container lock so only
        // one thread resolves and stores the token.
        if(token == null) {
            synchronized(container) {
                if((token = container.runAsToken) == null) {
                    RoleMapper rm = container.getApplication().getRoleMapper();
                    Principal user = rm.getMappedPrincipal(
                        container.runAsRole);
                    if(user != null) {
                        try {
                            token = ssc.getImpersonateToken(user.getName());
                        } catch(Exception ex) {
                            token = InvalidToken;
                        }
                    } else {
                        token = InvalidToken;
                    }
                    container.runAsToken = token;
                }
            }
        }
        // With no usable token the call runs under the caller's own identity.
        if(token == InvalidToken)
            return;
        // Captured before impersonating, so getCallerPrincipal reports the real caller rather than
        // the run-as user.
        caller = Security.getCurrentUser();
        try {
            ssc.impersonate(token);
            impersonated = true;
        } catch(Exception ex) {}
    }

    private void restoreSecurityIdentity() {
        if(impersonated) {
            SecurityController ssc = Security.getSecurityController();
            ssc.revertToSelf();
            impersonated = false;
        }
    }

    @Override
    protected String currentRealm() throws Exception {
        return container.getApplication().getRealmName();
    }

    @Override
    protected boolean isPwdTransEncrypted() {
        return container.getApplication().isPwdTransEncrypted();
    }

    @Override
    protected ClassLoader getClassLoader() {
        return container.getClassLoader();
    }
}
