package com.fensalor.service;

import com.fensalor.logging.Logger;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.util.StringManager;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;

/**
 * A superclass for all Fensalor service, which
 * provides common features of service such as logging.
 */
public abstract class Service extends J2EEManagedObject
    implements ServiceMBean {

    /**
     * The domain name for system service, with name {@link #SYSTEM_DOMAIN}.
     */
    public static final String SYSTEM_DOMAIN = "fensalor";

    /*
     * The string representations for service state.
     * The identifiers of this array must correspond to
     * state ids: 0 starting, 1 running, 2 stopping, 3 stopped, 4 failed.
     */
    public static final String[] STATE_STRINGS = {
        "Starting", "Running", "Stopping", "Stopped", "Failed", };


    /**
     * Represent that this service has highest priority to startup.
     */
    @Deprecated
    public static final String PRIORITY_HIGH   = "H";

    /**
     * Represent that this service has higher priority than
     * {@link #PRIORITY_NORMAL} to startup.
     */
    @Deprecated
    public static final String PRIORITY_ABOVE_NORMAL = "A"; 

    /**
     * Represent that this service has normal priority to startup.
     */
    @Deprecated
    public static final String PRIORITY_NORMAL = "N";

    /**
     * Represent  that this service has lower priority than
     * {@link #PRIORITY_NORMAL} to startup.
     */
    @Deprecated
    public static final String PRIORITY_BELOW_NORMAL = "B";

    /**
     * Represent that this service has lowest priority to startup.
     */
    @Deprecated
    public static final String PRIORITY_LOW    = "L";

    /**
     * This array is just used for current priority check.
     */
    @Deprecated
    public static final String[] PRIORITY_STRINGS = {
    	PRIORITY_HIGH,
    	PRIORITY_ABOVE_NORMAL,
    	PRIORITY_NORMAL,
    	PRIORITY_BELOW_NORMAL,
    	PRIORITY_LOW,
    };

    /**
     * The service priority.
     * @see #PRIORITY_STRINGS
     */
    @Deprecated
    protected String servicePriority = null;

    /**
     * The state of this service, an index into {@link #STATE_STRINGS}.
     */
    protected int state;

    /**
     * The start time. Denoted by a {@link System#currentTimeMillis()} value.
     */
    protected long startTime;

    /**
     * The logger used by service.
     */
    protected Logger log;

    private static StringManager sm = StringManager.getManager();

    /**
     * Instantiate a service instance with a <code>null</code> name.
     */
    protected Service() {
        this(null);
    }

    /**
     * Instantiate a service instance with the specific <code>name</code>
     * and a null parent.
     *
     * @param name the name of service.
     */
    protected Service(String name) {
        this("Service", name, null);
    }

    /**
     * Instantiate a service instance with the specific <code>name</code>
     * and <code>parent</code>.
     * 
     * @param type the type of child
     * @param name the name of service.
     * @param parent the logical parent of this service.
     */
    public Service (String type, String name, ObjectName parent) {
        super(type, name, parent);
        // Every service begins in state 3 (stopped), so start() will accept it and destroy() will
        // skip stop().
        state = 3; // stopped
        // The logger name comes from the service name. With the no-arg constructor the name is
        // null, giving "service.null".
        log = Logger.getLogger("service." + name);
    }

    /**
     * Returns the state of service.
     */
    public int getState() {
        return state;
    }

    /**
     * Returns the state of service as a readable string.
     */
    public String getStateString() {
        // Throws ArrayIndexOutOfBoundsException if a subclass sets state outside 0 to 4.
        return STATE_STRINGS[state];
    }

    public long getStartTime() {
        return startTime;
    }
    
    /**
     * Returns the logger used by service.
     */
    public Logger getLogger() {
        return log;
    }

    /**
     * Set the specified <tt>logger</tt> to be used by service.
     */
    protected void setLogger(Logger logger) {
        this.log = logger;
    }


    /**
     * Initialize the service by calling {@link #initService}.
     */
    protected synchronized void init() throws Exception {
        log.debug(sm.get("service.init"));

        try {
            initService();
        } catch (ServiceIgnoredException ex) {
            log.debug(sm.get("service.init.ignored"));
            // An ignored service is rethrown after only a debug message, so the caller can tell it
            // apart from a real failure, which is logged as an error.
            throw ex;
        }
        catch (Exception ex) {
            log.error(sm.get("service.init.failed"), ex);
            throw ex;
        }

        log.debug(sm.get("service.init.succeed"));
    }

    /**
     * Destroy the service. This stops the service if needed and
     * then destroys the component of service by calling the
     * {@link #destroyService} method.
     */
    protected synchronized void destroy() {
        // Any state other than stopped goes through stop(), but stop() acts only when running. A
        // failed service therefore reaches destroyService() without stopService().
        if ( state != 3 )
            stop();
        log.debug(sm.get("service.destroy"));
        try {
            destroyService();
        } catch (Exception ex) {
            log.notice(sm.get("service.destroy.failed"), ex);
        }
        log.debug(sm.get("service.destroy.succeed"));
    }


    /**
     * Start the service. This invokes {@link #startService} to
     * startup the component. Does nothing unless the service is
     * stopped or failed.
     */
    public synchronized void start() throws Exception {
        // Only stopped (3) or failed (4) services may start, so a failed service can be retried.
        // Calls while starting, running or stopping do nothing.
        if (state != 3 && state != 4) return;

        log.debug(sm.get("service.start"));
        state = 0;
        stateChanged();
        try {
            // The start time is taken before startService(), so it is also set when the start
            // fails.
            startTime = System.currentTimeMillis();
            startService();
        } catch (Exception ex) {
            try {
                // Cleanup is attempted after a failed start so partly started resources are
                // released. Its exception is swallowed so the original start failure is the one
                // thrown.
                stopService();
            } catch (Exception e) {
                // ingore the exception
            }
            // Failure leaves state 4 rather than 3; start() may retry from there, but stop() will
            // not act.
            state = 4;
            stateChanged();
            log.error(sm.get("service.start.failed"), ex);
            throw ex;
        }
        state = 1;
        stateChanged();
        log.info(sm.get("service.start.succeed"));
    }

    public void startRecursive() throws Exception {
        // call Service's start
        start();
    }

    /**
     * Stop the service. This invokes the {@link #stopService}
     * method to destroy the service component. Does nothing
     * unless the service is running.
     */
    public synchronized void stop() {
        // Only a running service is stopped. A failed or starting one is left as is.
        if (state != 1 )
            return;

        log.debug(sm.get("service.stop"));
        state = 2;
        stateChanged();
        try {
            stopService();
        } catch (Exception ex) {
            // A failed stop is logged and swallowed, not thrown. Callers such as restart()
            // continue, and the state stays 4 so a later start() can retry.
            state = 4;
            stateChanged();
            log.warning(sm.get("service.stop.failed"), ex);
            return;
        }
        state = 3;
        stateChanged();
        log.info(sm.get("service.stop.succeed"));
    }

    /** 
     * [Internal] Stop and then start the service
     */
    public void restart() throws Exception {
        // If stop() fails the state becomes 4, and start() still runs because it accepts failed
        // services.
        stop();
        start();
    }

    // notify the service state
    private void stateChanged() {
        String type = null;
        // Cases must match the indices of STATE_STRINGS: 0 starting, 1 running, 2 stopping, 3
        // stopped, 4 failed.
        switch (state) {
        case 0:
            type = ServiceControlNotification.STARTING_NOTIFICATION;
            break;
        case 1:
            type = ServiceControlNotification.RUNNING_NOTIFICATION;
            break;
        case 2:
            type = ServiceControlNotification.STOPPING_NOTIFICATION;
            break;
        case 3:
            type = ServiceControlNotification.STOPPED_NOTIFICATION;
            break;
        case 4:
            type = ServiceControlNotification.FAILED_NOTIFICATION;
            break;
        default:
            // An unknown state sends no notification; with assertions on, it throws AssertionError
            // instead.
            assert false; // should never reach here.
            return;
        }

        Notification n = new ServiceControlNotification(
                type, this, ++sequenceNumber
        );
        sendNotification(n);
    }

    public String[] getEventTypes() {
        return STATE_MANAGEABLE_EVENT_TYPES;
    }

    /**
     * [Internal] 
     * @param objName the object name determined by the <code>server</code>
     * @return the object name to be used to register this object. No guarantee
     *  regarding whether said object name is actually available to be used.
     */
    protected ObjectName getObjectName(
            MBeanServer server, ObjectName objName) throws Exception {
        // Plain services get the default name fensalor:j2eeType=Service,name=<name> when no name is
        // given; other types use the parent class rule.
        if (this.getJ2eeType().equals("Service")) {
            if (objName == null)
                objName = Service.createServiceName(this.getName());
        } else {
            objName = super.getObjectName(server, objName);
        }
        return objName;
    }

    /**
     * [Internal]
     * @param name the service name
     * @return an object name denotes a service with the
     *      specified <code>name</code>.
     */
    public static ObjectName createServiceName(String name) {
        try {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("j2eeType", "Service");
            ht.put("name", name);
            return new ObjectName(SYSTEM_DOMAIN, ht);
        } catch(MalformedObjectNameException ex) {
            // An invalid name, such as one with ',' or '=', becomes an unchecked exception so
            // callers need not handle the checked JMX one.
            throw new IllegalArgumentException(
                "Invalid object name '" + name + "': " + ex);
        }
    }

    /**
     * Returns the priority of this service.
     * @return <code>priority</code> attribute.
     */
    @Deprecated
    public String getServicePriority() {
    	return this.servicePriority;
    }
    
    /**
     * Set the specified <tt>priority</tt> for this service.
     * <p>
     * {@link #servicePriority} must be one of the following string:
     * <ul>
     * <li>{@link #PRIORITY_HIGH}
     * <li>{@link #PRIORITY_ABOVE_NORMAL}
     * <li>{@link #PRIORITY_NORMAL}
     * <li>{@link #PRIORITY_BELOW_NORMAL}
     * <li>{@link #PRIORITY_LOW}
     * </ul>
     * @param priority priority
     * @throws IllegalArgumentException if <code>priority</code> 
     *              is not valid
     */
    @Deprecated
    public void setServicePriority(String priority) {
    	if (!isPriorityExist(priority)) {
    		throw new IllegalArgumentException(
                    "Illegal priority " + priority);
    	}
    	servicePriority = priority;
    }

    /**
     * [Internal]
     * 
     * Check  if the priority exists.
     *
     * @param name the priority to be verified.
     * @return <code>true</code> if <code>name</code> is existing, 
     *                     otherwise returns <code>false</code>.
     */
    @Deprecated
    protected boolean isPriorityExist(String name) {
    	for (String p : PRIORITY_STRINGS) {
    		// The match ignores case, so "h" is accepted and stored in lower case as given. A null
    		// name returns false and is rejected.
    		if (p.equalsIgnoreCase(name)) {
                return true;
            }
    	}
    	return false;
    }
    
    protected void initService() throws Exception {
    }
    
    protected void startService() throws Exception {
    }
    
    protected void stopService() throws Exception {
    }
    
    protected void destroyService() throws Exception {
    }
}
