package com.fensalor.invocation;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleContext;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

/**
 * 该抽象类代表了一次调用。prev变量存储的是之前的调用实例，
 * 由InvocationContext维护调用栈。
 */
public abstract class Invocation {
    /**
     * Link to the invocation below this one on the same thread's stack. Set by
     * InvocationContext.enter and cleared to null by leave, so a popped invocation keeps no
     * reference to the rest of the stack.
     */
    Invocation prev;

    /**
     * Created lazily on the first addInvocationListener call; null means no listener was ever
     * added.
     */
    private Vector<InvocationListener> listeners;
    
    //set true when the transaction is completing.                                                                                                        
    private boolean transactionCompleting;

    /**
     * Context classloader the thread had before preInvoke switched it. Non-null only between
     * preInvoke and postInvoke, and only when getClassLoader returned non-null.
     */
    private ClassLoader tccl;
    
    protected Invocation() {}
    
    /**
     * Returns the previous Invocation context to which this
     * invocation belongs.
     * @return	the previous context. 
     */
    public final Invocation getPrevious() {
    	return prev;
    }
    
    /**
     * Returns the environment context of this invocation.
     * @return the environment context of this invocation.
     */
    public abstract EnvContext getEnvContext();
    
    /**
     * Returns the module context of this invocation.
     * @return the module context of this invocation.
     */
    public abstract ModuleContext getModuleContext();
    
    /**
     * Returns the application context of this invocation.
     * @return the application context of this invocation.
     */
    public abstract AppContext getAppContext();
    
    /**
     * Returns the running component of this invocation.
     * @return the component of this invocation.
     */
    public abstract Object getComponent();
    
    /**
     * Returns the j2ee module of this invocation.
     * @return the j2ee module of this invocation.
     */
    public abstract J2EEModule getJ2EEModule();
    
    /**
     * Returns the container instance of this invocation.
     * @return the container instance of this invocation.
     */
    public abstract Object getContainer();
    
    /**
     * Allows subclasses to provide classloader that loaded the component
     * associated with this Invocation.
     * @return the classloader
     */
    protected abstract ClassLoader getClassLoader();
    
    /**
     * This is a callback method before the method of Java EE component is
     * invoked. It switches the thread context classloader to the
     * component's classloader, if any, and then calls doPreInvoke.
     *
     * @throws	Exception if there is an error.
     */
    protected void preInvoke() throws Exception {
        // With no component classloader the thread's loader is left unchanged and tccl stays null,
        // so postInvoke restores nothing.
        if (getClassLoader() != null) {
            if (System.getSecurityManager() == null) {
                tccl = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(getClassLoader());
            } else {
                // Under a security manager, changing the context classloader needs permission, so
                // the swap runs inside doPrivileged. It returns the previous loader so it can be
                // saved.
                tccl = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                    public ClassLoader run() {
                        ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
                        Thread.currentThread().setContextClassLoader(getClassLoader());
                        return prevLoader;
                    }
                });
            }
        }
        // Runs after the loader switch, so subclass setup already sees the component's
        // classloader.
        doPreInvoke();
    }
    
    protected abstract void doPreInvoke() throws Exception;

    /**
     * This is a callback method after method of Java EE component is
     * invoked. It calls doPostInvoke and then restores the thread context
     * classloader saved by preInvoke.
     *
     * @param t throwable thrown out by invoked method, it will be null
     *          if everything is ok.
     * @return  none null Throwable instance if there is an exception.
     */
    protected Throwable postInvoke(Throwable t) {
        // Runs before the loader is restored, so subclass cleanup still runs under the component's
        // classloader.
        Throwable next = doPostInvoke(t);

        final ClassLoader loader = tccl;
        // Cleared before restoring, so a second postInvoke call does not set the same loader
        // again.
        tccl = null;
        
        if (loader != null) {
            if (System.getSecurityManager() == null) {
                Thread.currentThread().setContextClassLoader(loader);
            } else {
                AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                    public ClassLoader run() {
                        Thread.currentThread().setContextClassLoader(loader);
                        return loader;
                    }
                });
            }
        }
        return next;
    }

    protected abstract Throwable doPostInvoke(Throwable t);
    
    /**
     * Returns the current realm name of this invocation. Implementations
     * may throw exception if current realm can not be figured out.
     *
     * @throws	Exception if no current realm associated with this invocation. 
     */
    protected abstract String currentRealm() throws Exception;
     
    /**
     * Returns true if the password is already encrypted by client.
     */
    protected abstract boolean isPwdTransEncrypted();

    /**
     * A listener already present is not added again, so each listener is notified at most once per
     * completion.
     */
    public void addInvocationListener(InvocationListener listener) {
        if (listeners == null)
            listeners = new Vector<InvocationListener>();
        
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    
    public void removeInvocationListener(InvocationListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }
    
    /**
     * Iterates over an array copy, so a listener that adds or removes listeners during the
     * callback does not disturb the loop. A listener that throws stops the remaining ones.
     */
    void fireInvocationCompletedEvent() {
        if ((listeners != null) && (listeners.size() > 0)) {
            InvocationEvent event = new InvocationEvent(this);
            InvocationListener[] listenerArray =
                new InvocationListener[listeners.size()];
            listeners.toArray(listenerArray);

            for (int i = 0; i < listenerArray.length; i++) 
                listenerArray[i].invocationCompleted(event);
        }
    }
    
    public boolean isTransactionCompleting(){
        return transactionCompleting;
    }
    
    public void setTransactionCompleting(boolean b){
        transactionCompleting = b;
    }

}
