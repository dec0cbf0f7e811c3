/*
 * Runs the embedded server on its own threads and serializes work against it. asyncStart creates
 * the J2EEServer on a starter thread, which also launches a daemon task thread that drains the
 * FIFO queue filled by executeTask. One ReentrantLock guards the server reference, the queue and
 * the start error. server_state is signalled on every server notification and on a failed start.
 * task is signalled when work is queued or the server becomes unusable. ensureStart blocks callers
 * until state 4, and getContext and createEJBContainer build on it.
 */
package com.fensalor.embed;

import com.fensalor.logging.Logger;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityController;
import com.fensalor.security.SecurityService;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.server.VMOptions;
import com.fensalor.util.LauncherUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

public class EmbedServer extends FensalorEmbedServer {

    static Logger log;

    /**
     * Null until the starter thread creates it. getServerState reports 0 while it is null.
     */
    J2EEServer server;
    
    final ReentrantLock monitor = new ReentrantLock();
    final Condition server_state = monitor.newCondition();
    final Condition task = monitor.newCondition();
    
    /**
     * Set only by a failed start, and nothing shown here resets it. Once it is set, validState
     * stays false and checkState reports this error.
     */
    Throwable serverError = null;
    /**
     * Guarded by monitor. The task thread takes from the head, and executeTask appends at the
     * tail.
     */
    LinkedList<FutureTask> tasks = new LinkedList<FutureTask>(); 
    Context context = null;
    /**
     * True from the moment asyncStart claims the start until the starter thread creates the
     * server. This makes concurrent callers start only one server.
     */
    private volatile boolean starting = false;

    /**
     * Runs queued tasks one at a time until nextTask returns null. FutureTask.run records a
     * callable's exception for get itself; the catch only covers anything escaping run. After the
     * loop, tasks still queued are cancelled under the lock, so callers blocked in get receive
     * CancellationException instead of waiting forever.
     */
    private void executeTasks() {
        try {
            for(;;) {
                FutureTask next = nextTask();
                if(next == null) {
                    break;
                }
                try {
                    next.run();
                } catch(Exception ex) {
                    try {
                        next.cancel(true);
                    } catch(Exception e) {}
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        monitor.lock();
        try {
            while(!tasks.isEmpty()) {
                FutureTask pending = tasks.removeFirst();
                try {
                    pending.cancel(true);
                } catch(Exception e) {}
            }
        } finally {
            monitor.unlock();
        }
    }

    private FutureTask nextTask() throws InterruptedException {
        monitor.lock();
        try {
            // Validity is checked only while the queue is empty, so tasks already queued are still
            // handed out after the state turns invalid.
            while(tasks.isEmpty()) {
                if(!validState()) {
                    return null;
                }
                task.await();
            }
            return tasks.removeFirst();
        } finally {
            monitor.unlock();
        }
    }

    /**
     * Blocks until the task thread has run the callable. A failure in the callable arrives wrapped
     * in ExecutionException.
     */
    Object executeSyncTask(Callable callable) throws Exception {
        return executeTask(callable).get();
    }

    Future executeTask(Callable callable) throws Exception {
        monitor.lock();
        try {
            // Rejects new work with IllegalStateException after a failed start or in state 1 or 3.
            // State 0 passes, so work can be queued before the server exists.
            checkState();
            FutureTask t = new FutureTask(callable);
            tasks.addLast(t);
            task.signal();
            return t;
        } finally {
            monitor.unlock();
        }        
    }

    protected EJBContainer createEJBContainer(final Map props)
            throws EJBException {
        // Copies the properties so later changes by the caller cannot affect the deployment
        // running on the task thread.
        final Map<String,Object> propsMap = (props == null) ? new HashMap<String,Object>() 
            : new HashMap<String,Object>(props);
        try {
            // Ensures the server, and with it the task thread, is running before queueing.
            // Otherwise the queued create would have no thread to run it.
            ensureStart();
            return (EJBContainer) executeSyncTask(new Callable() {
                    public Object call() throws Exception {
                        return EmbedEJBContainer.create(EmbedServer.this, 
                                                        propsMap);
                    }
                });
        } catch (Exception ex) {
            throw new EJBException(ex);
        }
    }

    void ensureStart() throws Exception {
        monitor.lock();
        // Each pass rethrows a start failure through checkState, starts the server if none exists,
        // then waits for the next state signal. After a failed start, the wake-up leads into
        // checkState, which throws.
        try {
            // state 4: server is up and running
            while(getServerState() != 4) {
                checkState();
                if(server == null) {
                    asyncStart();
                }
                server_state.await();
            }
        } finally {
            monitor.unlock();
        }
    }

    void checkState() {
        if(!validState()) {
            if(serverError != null) {
                throw new IllegalStateException("Server start failed with previous error, " 
                    + serverError.toString());
            } else {
                throw new IllegalStateException(server.getStateString());
            }
        }
    }

    boolean validState() {
        if(serverError != null) {
            return false;
        }
        int state = getServerState();
        // States 1 and 3 count as unusable. Every other state, including 0 before any server
        // exists, counts as valid.
        return state != 1 && state != 3;
    }

    int getServerState() {
        // The lock is reentrant, so this is also called from code that already holds the monitor.
        monitor.lock();
        try {
            if(server == null) {
                return 0;
            }
            return server.getState();
        } finally {
            monitor.unlock();
        }
    }
    
    
    void initContext() throws NamingException {
        Hashtable env = new Hashtable();
        env.put(InitialContext.INITIAL_CONTEXT_FACTORY, 
                "com.fensalor.naming.jndi.CNContextFactory");
        context = new InitialContext(env);
    }

    /**
     * Called from the server's notification listener. On reaching state 4, the logger and naming
     * context are set before waiters are signalled, so ensureStart returns only after the context
     * exists. If the context cannot be built, it stays null and getContext throws. The shutdown
     * hook runs outside the lock when the state is 1.
     */
    void notifyStateChanged() {
        monitor.lock();
        try {
            if(getServerState() == 4) {
                log = Logger.getLogger("Embed");
                try{
                    initContext();                   
                } catch(NamingException ex) {
                    ex.printStackTrace();
                }
            }
            server_state.signalAll();
            // Wakes the task thread so that, with an empty queue, it sees the invalid state and
            // exits.
            if(!validState()) {
                task.signal();
            }
        } finally {
            monitor.unlock();
        }
        
        int state = getServerState();
        if(shutdownHook != null) {
            if(state == 1) {
                shutdownHook.run();
            }
        }
    }

    public ClassLoader getContextLoader() {
        return serverLoader;
    }

    public Map getInitProps() {
        return initProps;
    }

    /**
     * The start is claimed under the lock, and the threads are created outside it. The starter
     * thread installs the server loader before constructing the server. It clears starting and
     * sets server in one locked step, so no caller sees neither flag set. The task thread is a
     * daemon, so it does not keep the JVM alive. If the start throws or returns false, the error
     * is recorded and both conditions are signalled.
     */
    private void asyncStart() {
        monitor.lock();
        try {
            if(starting || server != null) {
                return;
            }
            starting = true;
        } finally {
            monitor.unlock();
        }
        Thread t = new Thread("FensalorEmbedServer") {
                @Override public void run() {
                    java.lang.Thread.currentThread().setContextClassLoader(getContextLoader());
                    monitor.lock();
                    try {
                        starting = false;
                        server = new J2EEServer(getInitProps());
                    } finally {
                        monitor.unlock();
                    }
                    Thread tt = new Thread("FensalorEmbedServerTasks"){
                            @Override public void run() {
                                java.lang.Thread.currentThread().setContextClassLoader(getContextLoader());
                                executeTasks();
                            }
                        };
                    tt.setDaemon(true);
                    tt.start();
                    try {
                        if(!startJ2EEServer()) {
                            throw new IllegalStateException("Embedded server start returned false");
                        }
                    } catch(Exception ex) {
                        monitor.lock();
                        try {
                            serverError = ex;
                            server_state.signalAll();
                            task.signal();
                        } finally {
                            monitor.unlock();
                        }
                    }
                }
            };
        t.start();
    }

    /**
     * The init property map wins over system properties. The value must be a String, or the cast
     * throws.
     */
    String getInitProperty(String key) {
        Object value = initProps.get(key);
        if(value == null) {
            value = System.getProperty(key);
        }
        return (String)value;
    }    

    private boolean startJ2EEServer() throws Exception {
        VMOptions.setEmbedServerMode(true);
        // The listener is registered before startEmbedded, so state changes during startup already
        // reach notifyStateChanged.
        server.addNotificationListener(new NotificationListener() {
                public void handleNotification(Notification notification, 
                                               Object handback) {
                    notifyStateChanged();
                }
            }, null, null);
        server.setUseShutdownHook(true);
        LauncherUtil.setServerClassLoader(getContextLoader());
        String fensalorHome = getInitProperty("com.fensalor.home");
        String domainHome = getInitProperty("com.fensalor.domain.home");
        return server.startEmbedded(fensalorHome, domainHome);
    }
    
    /**
     * With wait false this returns right after launching the start. It is usually true then,
     * because state 0 counts as valid.
     */
    public boolean start(boolean wait) throws Exception {
        if(wait) {
            ensureStart();
        } else {
            asyncStart();
        }
        return validState();
    }

    public void stop(boolean wait) throws Exception {
        monitor.lock();
        try {
            // If a start has been claimed but the server is not yet created, waits once for a
            // state signal before shutting down.
            if(server == null && starting) {
                server_state.await();
            }
        } finally {
            monitor.unlock();
        }
        if(server != null) {
            server.shutdown(!wait);
        }
    }

    /**
     * Every failure, including a failed start, becomes a NamingException carrying only the message
     * text. The server loader is left installed on the calling thread.
     */
    public Context getContext() throws NamingException {
        try {
            ensureStart();
            if(context == null) {
                throw new NamingException("init context failed.");
            }
            java.lang.Thread.currentThread().setContextClassLoader(getContextLoader());
            return context;
        } catch(Exception ex) {
            throw new NamingException(ex.toString());
        }
    }

    /**
     * Failures are only logged, and only once log has been set by notifyStateChanged reaching
     * state 4.
     */
    public void logout() {
        try {
            SecurityController ssc = Security.getSecurityController();
            ssc.logout();
        } catch (Exception ex) {
            if(log != null) {
                log.debug("logoff failed", ex);
            }
        }
    }

    /**
     * Credentials come from the init properties, falling back to system properties.
     */
    public synchronized void login() throws LoginException {
        String user = getInitProperty("fensalor.user");
        String password = getInitProperty("fensalor.password");
        login(user, password);
    }

    public synchronized void login(String user, String password) throws LoginException {
        try {
            SecurityController ssc = Security.getSecurityController();
            // Performs a local login and installs the resulting context as the process-wide
            // security context. Any failure is rethrown as LoginException with the original
            // message.
            SecurityService ss = (SecurityService)
                Config.getService(SecurityService.OBJECT_NAME);
            SecurityContext sctx = (SecurityContext)
                ss.localLogin(null, user, password);
            ssc.setProcessSecurityContext(sctx);
        } catch (Exception ex) {
            if(log != null) {
                log.notice("Logon failed.", ex);
            }
            throw new LoginException(ex.getMessage());
        }
    }   
}
