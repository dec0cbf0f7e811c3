package com.fensalor.web.sip;

import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The SIP service. It loads the underlying SIP standard service, hands it
 * this configuration and drives its lifecycle. Every configuration change is
 * published as an attribute change notification.
 *
 * @see com.fensalor.web.sip.ISipService
 * @see com.fensalor.web.sip.SipServiceMBean
 */
public class SipService extends Service implements SipServiceMBean {

    //
    // Constants
    //

    /**
     * The name of the SIP service.
     */
    public static final String SERVICE_NAME = "SipService";

    /**
     * The object name of the SIP service.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    //
    // Variables
    //

    /**
     * The base path of the SIP configuration files.
     */
    private String sipPathName;

    /**
     * The location of the sip stack properties file.
     */
    private String sipStackPropertiesFileLocation;

    /**
     * The congestion control checking interval.
     */
    private long congestionControlCheckingInterval = 30000;

    /**
     * The location of the default application router configuration file.
     */
    private String darConfigurationFileLocation;

    /**
     * The class name of the sip application dispatcher implementation.
     */
    private String sipApplicationDispatcherClassName;

    /**
     * The underlying SIP standard service, loaded in initService().
     */
    private ISipStandardService sipStandardService;

    /**
     * Gather statistics or not.
     */
    private boolean gatherStatistics = true;

    /**
     * The size of the SIP message queue.
     */
    protected int sipMessageQueueSize = 1500;

    /**
     * The size of the SIP message queue to go back to normal.
     */
    private int backToNormalSipMessageQueueSize = 1300;

    /**
     * The memory threshold in percentage.
     */
    protected int memoryThreshold = 95;

    /**
     * The memory threshold in percentage to go back to normal.
     */
    private int backToNormalMemoryThreshold = 90;

    /**
     * The name of the Timer Service implementation used to schedule ProxyTimerTasks.
     */
    protected String proxyTimerServiceImplementationType;

    /**
     * The name of the Timer Service implementation used to schedule SipApplicationSessionTimerTasks (application).
     */
    protected String sasTimerServiceImplementationType;

    /**
     * The period for purging canceled timer tasks.
     */
    private int canceledTimerTasksPurgePeriod = 0;

    /**
     * The Sip Timer Service Base Timer Interval.
     */
    private int baseTimerInterval = 500;

    /**
     * The Sip Timer Service T2 Interval.
     */
    private int t2Interval = 4000;

    /**
     * The Sip Timer Service T4 Interval.
     */
    private int t4Interval = 5000;

    /**
     * The Sip Timer Service Timer D Interval.
     */
    private int timerDInterval = 32000;

    /**
     * The size of the dispatcher thread pool.
     */
    protected int dispatcherThreadPoolSize = 15;

    /**
     * Whether the Contact user part is MD5 encoded.
     * Default is false.
     */
    private boolean md5ContactUserPart = false;

    /**
     * The concurrency control mode.
     */
    protected String concurrencyControlMode;

    /**
     * The congestion control policy.
     */
    protected String congestionControlPolicy;

    /**
     * Additional parameterable headers.
     */
    protected String additionalParameterableHeaders;


    /**
     * Whether the response executor is bypassed.
     * Default is true.
     */
    protected boolean bypassResponseExecutor = true;

    /**
     * Whether the request executor is bypassed.
     * Default is true.
     */
    protected boolean bypassRequestExecutor = true;

    /**
     * Flag to set if the connectors relative to a container
     * are started externally from the container itself.
     */
    protected boolean connectorsStartedExternally = false;

    /**
     * Whether pending requests of a dialog are checked.
     * The default value is false.
     */
    protected boolean dialogPendingRequestChecking = false;

    /**
     * The CallId header max length.
     */
    protected int callIdMaxLength;

    /**
     * The tag hash max length.
     */
    protected int tagHashMaxLength;

    /**
     * Whether HTTP follows SIP.
     */
    protected boolean httpFollowsSip = false;

    private boolean usePrettyEncoding = true;
    /**
     * The default is 1, and no unit is stated here. Unlike the fields above, the last three fields
     * have no comments of their own, but each still has a getter and a notifying setter.
     */
    private int dnsTimeout = 1;
    private String outboundProxy;

    //
    // Constructors
    //

    /**
     * Construct a default instance of this service.
     */
    public SipService() {

        // Registers under the fixed name "SipService", the same name that OBJECT_NAME is built
        // from, so the service name and the MBean name stay in step.
        super(SERVICE_NAME);
    }

    //
    // Methods
    //

    /**
     * Gets the object name for this MBean.
     *
     * @param server The MBean server.
     * @param name Own provided object name.
     * @return The object name of the SIP service.
     */
    public ObjectName getObjectName(MBeanServer server, ObjectName name) {
        // The name passed in is ignored, so every instance registers as OBJECT_NAME. A second
        // instance on the same MBean server would clash with the first.
        return OBJECT_NAME;
    }

    /**
     * Initialization routine that creates the implemented SIP service.
     *
     * @throws Exception If the initialization failed.
     */
    public void initService() throws Exception {

        // Initialize the SIP class loader with this class's loader as parent.
        SipResourceLoader.initClassLoader(null, this.getClass()
                .getClassLoader());

        // Load the service.
        this.sipStandardService = SipResourceLoader.loadSipService();
    }

    /**
     * Starts the SIP service.
     *
     * @throws Exception If the start failed.
     */
    public void startService() throws Exception {

        // Set and init the service with the related logger.
        this.sipStandardService.setLogger(getLogger());
        // The back reference must be set before _init, so the standard service can read this
        // configuration while it initializes. startService assumes initService already ran;
        // otherwise sipStandardService is null and this throws a NullPointerException.
        this.sipStandardService.setSipService(this);
        // _init runs before _start, and both use the logger and back reference set just above.
        this.sipStandardService._init();
        // Start the service.
        this.sipStandardService._start();
    }

    /**
     * Stops the SIP service.
     *
     * @throws Exception If the stop failed.
     */
    public void stopService() throws Exception {

        // Stop the underlying service.
        this.sipStandardService._stop();
    }

    /**
     * Sets the base path of the SIP configuration files.
     *
     * @param sipPathName The new sip path name.
     */
    public void setSipPathName(String sipPathName) {

        // Store and notify the change.
        String oldValue = this.sipPathName;
        // The old value is captured before the assignment so the notification can carry both the
        // old and the new value. Null is accepted.
        this.sipPathName = sipPathName;
        sendAttributeChangeNotification("SipPathName", "java.lang.String",
                oldValue, sipPathName);
    }

    /**
     * Returns the base path of the SIP configuration files.
     *
     * @return The sip path name.
     */
    public String getSipPathName() {

        return this.sipPathName;
    }

    /**
     * Sets the location of the sip stack properties file.
     *
     * @param sipStackPropertiesFile The new sip stack properties file name.
     */
    public void setSipStackPropertiesFileLocation(
            String sipStackPropertiesFile) {

        // Store and notify the change.
        String oldValue = this.sipStackPropertiesFileLocation;
        this.sipStackPropertiesFileLocation = sipStackPropertiesFile;
        sendAttributeChangeNotification(
                "SipStackPropertiesFileLocation", "java.lang.String",
                oldValue, this.sipStackPropertiesFileLocation);
    }

    /**
     * Returns the location of the sip stack properties file.
     *
     * @return The sip stack properties file name.
     */
    public String getSipStackPropertiesFileLocation() {

        return this.sipStackPropertiesFileLocation;
    }

    /**
     * Sets the congestion control checking interval.
     *
     * @param congestionControlCheckingInterval The new congestion control
     * checking interval
     */
    public void setCongestionControlCheckingInterval(
            long congestionControlCheckingInterval) {

        // Store and notify the change.
        long oldValue = this.congestionControlCheckingInterval;
        // The notification is sent after the field changes, so a listener that reads the getter
        // sees the new value. No setter checks for an unchanged value, so setting the same value
        // still sends a notification. Nothing here passes a change to the standard service. A
        // running service sees it only if it reads it again through the reference given in
        // startService.
        this.congestionControlCheckingInterval = congestionControlCheckingInterval;
        // The type string has to match the boxed class, here "java.lang.Long" for Long.valueOf.
        // The int setters use "java.lang.Integer" and the boolean setters use "java.lang.Boolean".
        sendAttributeChangeNotification(
                "CongestionControlCheckingInterval",
                "java.lang.Long",
                Long.valueOf(oldValue),
                Long.valueOf(this.congestionControlCheckingInterval));
    }

    /**
     * Returns the congestion control checking interval, 30000 per default.
     *
     * @return The congestion control checking interval.
     */
    public long getCongestionControlCheckingInterval() {

        return this.congestionControlCheckingInterval;
    }

    /**
     * Sets the location of the default application router configuration file.
     *
     * @param darConfigurationFileLocation The new DAR configuration file name.
     */
    public void setDarConfigurationFileLocation(
            String darConfigurationFileLocation) {

        // Store and notify the change.
        String oldValue = this.darConfigurationFileLocation;
        this.darConfigurationFileLocation = darConfigurationFileLocation;
        sendAttributeChangeNotification("DarConfigurationFileLocation",
                "java.lang.String", oldValue,
                this.darConfigurationFileLocation);
    }

    /**
     * Returns the location of the default application router configuration file.
     *
     * @return The DAR configuration file name.
     */
    public String getDarConfigurationFileLocation() {

        return this.darConfigurationFileLocation;
    }

    /**
     * Sets the class name of the sip application dispatcher implementation.
     *
     * @param sipApplicationDispatcherClassName The new sip application
     * dispatcher class name.
     */
    public void setSipApplicationDispatcherClassName(
            String sipApplicationDispatcherClassName) {

        // Store and notify the change.
        String oldValue = this.sipApplicationDispatcherClassName;
        // The class name is only stored here. Nothing here loads or checks it.
        this.sipApplicationDispatcherClassName = sipApplicationDispatcherClassName;
        sendAttributeChangeNotification(
                "SipApplicationDispatcherClassName", "java.lang.String",
                oldValue, this.sipApplicationDispatcherClassName);
    }

    /**
     * Returns the class name of the sip application dispatcher implementation.
     *
     * @return The sip application dispatcher class name.
     */
    public String getSipApplicationDispatcherClassName() {

        return this.sipApplicationDispatcherClassName;
    }

    /**
     * Returns the underlying SIP standard service.
     *
     * @return The sip standard service.
     */
    public ISipStandardService getSipStandardService() {

        // Returns null until initService has run, or if it failed.
        return this.sipStandardService;
    }

    /**
     * Returns whether the statistics have to be gathered or not.
     *
     * @return true if the statistics have to be gathered, false otherwise.
     */
    public boolean isGatherStatistics() {

        return this.gatherStatistics;
    }

    /**
     * Sets whether the statistics have to be gathered or not.
     *
     * @param gatherStatistics true if the statistics have to be gathered,
     * false otherwise.
     */
    public void setGatherStatistics(boolean gatherStatistics) {

        // Store and notify the change.
        boolean oldValue = this.gatherStatistics;
        this.gatherStatistics = gatherStatistics;
        sendAttributeChangeNotification("GatherStatistics",
                "java.lang.Boolean", Boolean.valueOf(oldValue),
                Boolean.valueOf(this.gatherStatistics));
    }

    /**
     * Returns the size of the SIP message queue.
     *
     * @return The sip message queue size.
     */
    public int getSipMessageQueueSize() {

        return this.sipMessageQueueSize;
    }

    /**
     * Sets the size of the SIP message queue.
     *
     * @param sipMessageQueueSize The new sip message queue size.
     */
    public void setSipMessageQueueSize(int sipMessageQueueSize) {

        // Store and notify the change.
        int oldValue = this.sipMessageQueueSize;
        // This is the high mark. It pairs with backToNormalSipMessageQueueSize, which defaults to
        // 1300, so the gap between them is 200 messages. The setters accept any int, and nothing
        // here keeps the back to normal size below this one.
        this.sipMessageQueueSize = sipMessageQueueSize;
        sendAttributeChangeNotification("SipMessageQueueSize",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(sipMessageQueueSize));
    }

    /**
     * Returns the size of the SIP message queue to go back to normal.
     *
     * @return The back to normal sip message queue size.
     */
    public int getBackToNormalSipMessageQueueSize() {

        return this.backToNormalSipMessageQueueSize;
    }

    /**
     * Sets the size of the SIP message queue to go back to normal.
     *
     * @param backToNormalSipMessageQueueSize The new back to normal sip
     * message queue size.
     */
    public void setBackToNormalSipMessageQueueSize(
            int backToNormalSipMessageQueueSize) {

        // Store and notify the change.
        int oldValue = this.backToNormalSipMessageQueueSize;
        // This is the low mark for the message queue, 1300 by default, against the high mark of
        // 1500. The value is stored as given, with no range or order check.
        this.backToNormalSipMessageQueueSize = backToNormalSipMessageQueueSize;
        sendAttributeChangeNotification("BackToNormalSipMessageQueueSize",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(backToNormalSipMessageQueueSize));
    }

    /**
     * Returns the memory threshold in percentage.
     *
     * @return The memory threshold.
     */
    public int getMemoryThreshold() {

        return this.memoryThreshold;
    }

    /**
     * Sets the memory threshold in percentage.
     *
     * @param memoryThreshold The new memory threshold.
     */
    public void setMemoryThreshold(int memoryThreshold) {

        // Store and notify the change.
        int oldValue = this.memoryThreshold;
        // The threshold is a percentage and defaults to 95, against a back to normal value of 90.
        // Nothing here limits the value to 0 to 100 or keeps it above the back to normal
        // threshold.
        this.memoryThreshold = memoryThreshold;
        sendAttributeChangeNotification("MemoryThreshold",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(memoryThreshold));
    }

    /**
     * Returns the memory threshold in percentage to go back to normal.
     *
     * @return The back to normal memory threshold.
     */
    public int getBackToNormalMemoryThreshold() {

        return this.backToNormalMemoryThreshold;
    }

    /**
     * Sets the memory threshold in percentage to go back to normal.
     *
     * @param backToNormalMemoryThreshold The new back to normal memory threshold.
     */
    public void setBackToNormalMemoryThreshold(
            int backToNormalMemoryThreshold) {

        // Store and notify the change.
        int oldValue = this.backToNormalMemoryThreshold;
        // Defaults to 90, which is 5 points under memoryThreshold. The value is stored as given.
        this.backToNormalMemoryThreshold = backToNormalMemoryThreshold;
        sendAttributeChangeNotification("BackToNormalMemoryThreshold",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(backToNormalMemoryThreshold));
    }

    /**
     * Returns the name of the Timer Service implementation used to schedule
     * ProxyTimerTasks.
     *
     * @return The name of the proxy timer service.
     */
    public String getProxyTimerServiceImplementationType() {

        return this.proxyTimerServiceImplementationType;
    }

    /**
     * Sets the name of the Timer Service implementation used to schedule
     * ProxyTimerTasks.
     *
     * @param proxyTimerServiceImplementationType The new proxy timer service
     * implementation type.
     */
    public void setProxyTimerServiceImplementationType(
            String proxyTimerServiceImplementationType) {

        // Store and notify the change.
        String oldValue = this.proxyTimerServiceImplementationType;
        this.proxyTimerServiceImplementationType = proxyTimerServiceImplementationType;
        sendAttributeChangeNotification(
                "ProxyTimerServiceImplementationType", "java.lang.String",
                oldValue, proxyTimerServiceImplementationType);
    }

    /**
     * Returns the name of the Timer Service implementation used to schedule
     * SipApplicationSessionTimerTasks (application).
     *
     * @return The name of the sip application session timer service.
     */
    public String getSasTimerServiceImplementationType() {

        return this.sasTimerServiceImplementationType;
    }

    /**
     * Sets the name of the Timer Service implementation used to schedule
     * SipApplicationSessionTimerTasks (application).
     *
     * @param sasTimerServiceImplementationType The new sas timer service
     * implementation type.
     */
    public void setSasTimerServiceImplementationType(
            String sasTimerServiceImplementationType) {

        // Store and notify the change.
        String oldValue = this.sasTimerServiceImplementationType;
        this.sasTimerServiceImplementationType = sasTimerServiceImplementationType;
        sendAttributeChangeNotification(
                "SasTimerServiceImplementationType", "java.lang.String",
                oldValue, sasTimerServiceImplementationType);
    }

    /**
     * Returns the period for purging canceled timer tasks.
     *
     * @return The canceled timer tasks purge period.
     */
    public int getCanceledTimerTasksPurgePeriod() {

        return this.canceledTimerTasksPurgePeriod;
    }

    /**
     * Sets the period for purging canceled timer tasks.
     *
     * @param canceledTimerTasksPurgePeriod The new canceled timer tasks
     * purge period.
     */
    public void setCanceledTimerTasksPurgePeriod(
            int canceledTimerTasksPurgePeriod) {

        // Store and notify the change.
        int oldValue = this.canceledTimerTasksPurgePeriod;
        // The default is 0. The value is stored without any check, so negative values are kept as
        // given.
        this.canceledTimerTasksPurgePeriod = canceledTimerTasksPurgePeriod;
        sendAttributeChangeNotification(
                "CanceledTimerTasksPurgePeriod", "java.lang.Integer",
                Integer.valueOf(oldValue),
                Integer.valueOf(canceledTimerTasksPurgePeriod));
    }

    /**
     * Returns the Sip Timer Service Base Timer Interval.
     *
     * @return The base timer interval.
     */
    public int getBaseTimerInterval() {

        return this.baseTimerInterval;
    }

    /**
     * Sets the Sip Timer Service Base Timer Interval.
     *
     * @param baseTimerInterval The new base timer interval.
     */
    public void setBaseTimerInterval(int baseTimerInterval) {

        // Store and notify the change.
        int oldValue = this.baseTimerInterval;
        // The default is 500. The other timer defaults are multiples of it: T2 is 4000 (8 times),
        // T4 is 5000 (10 times) and Timer D is 32000 (64 times). Changing only this value does not
        // rescale the others.
        this.baseTimerInterval = baseTimerInterval;
        sendAttributeChangeNotification("BaseTimerInterval",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(baseTimerInterval));
    }

    /**
     * Returns the Sip Timer Service T2 Interval.
     *
     * @return The t2 interval.
     */
    public int getT2Interval() {

        return this.t2Interval;
    }

    /**
     * Sets the Sip Timer Service T2 Interval.
     *
     * @param t2Interval The new t2 interval.
     */
    public void setT2Interval(int t2Interval) {

        // Store and notify the change.
        int oldValue = this.t2Interval;
        // Stored independently of baseTimerInterval. The default is 4000.
        this.t2Interval = t2Interval;
        sendAttributeChangeNotification("T2Interval", "java.lang.Integer",
                Integer.valueOf(oldValue), Integer.valueOf(t2Interval));
    }

    /**
     * Returns the Sip Timer Service T4 Interval.
     *
     * @return The t4 interval.
     */
    public int getT4Interval() {

        return this.t4Interval;
    }

    /**
     * Sets the Sip Timer Service T4 Interval.
     *
     * @param t4Interval The new t4 interval.
     */
    public void setT4Interval(int t4Interval) {

        // Store and notify the change.
        int oldValue = this.t4Interval;
        // Stored independently of the other intervals. The default is 5000.
        this.t4Interval = t4Interval;
        sendAttributeChangeNotification("T4Interval", "java.lang.Integer",
                Integer.valueOf(oldValue), Integer.valueOf(t4Interval));
    }

    /**
     * Returns the Sip Timer Service Timer D Interval.
     *
     * @return The timer D interval.
     */
    public int getTimerDInterval() {

        return this.timerDInterval;
    }

    /**
     * Sets the Sip Timer Service Timer D Interval.
     *
     * @param timerDInterval The new timer D interval.
     */
    public void setTimerDInterval(int timerDInterval) {

        // Store and notify the change.
        int oldValue = this.timerDInterval;
        // The default is 32000. It is not derived from baseTimerInterval.
        this.timerDInterval = timerDInterval;
        sendAttributeChangeNotification("TimerDInterval",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(timerDInterval));
    }

    /**
     * Returns the size of the dispatcher thread pool.
     *
     * @return The dispatcher thread pool size.
     */
    public int getDispatcherThreadPoolSize() {

        return this.dispatcherThreadPoolSize;
    }

    /**
     * Sets the size of the dispatcher thread pool.
     *
     * @param dispatcherThreadPoolSize The new dispatcher thread pool size.
     */
    public void setDispatcherThreadPoolSize(int dispatcherThreadPoolSize) {

        // Store and notify the change.
        int oldValue = this.dispatcherThreadPoolSize;
        // The default is 15. Zero or negative sizes are stored as given.
        this.dispatcherThreadPoolSize = dispatcherThreadPoolSize;
        sendAttributeChangeNotification("DispatcherThreadPoolSize",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(dispatcherThreadPoolSize));
    }

    /**
     * Returns whether the Contact user part is MD5 encoded or not (false per
     * default).
     *
     * @return true if the Contact user part is MD5 encoded, false otherwise.
     */
    public boolean isMd5ContactUserPart() {

        return this.md5ContactUserPart;
    }

    /**
     * Sets whether the Contact user part is MD5 encoded or not.
     *
     * @param md5ContactUserPart true to MD5 encode the Contact user part,
     * false otherwise.
     */
    public void setMd5ContactUserPart(boolean md5ContactUserPart) {

        // Store and notify the change.
        boolean oldValue = this.md5ContactUserPart;
        this.md5ContactUserPart = md5ContactUserPart;
        sendAttributeChangeNotification("Md5ContactUserPart",
                "java.lang.Boolean", Boolean.valueOf(oldValue),
                Boolean.valueOf(md5ContactUserPart));
    }

    /**
     * Returns the concurrency control mode.
     *
     * @return The concurrency control mode.
     */
    public String getConcurrencyControlMode() {

        return this.concurrencyControlMode;
    }

    /**
     * Sets the concurrency control mode.
     *
     * @param concurrencyControlMode The new concurrency control mode.
     */
    public void setConcurrencyControlMode(String concurrencyControlMode) {

        // Store and notify the change.
        String oldValue = this.concurrencyControlMode;
        this.concurrencyControlMode = concurrencyControlMode;
        sendAttributeChangeNotification("ConcurrencyControlMode",
                "java.lang.String", oldValue, concurrencyControlMode);
    }

    /**
     * Gets the congestion control policy.
     *
     * @return The congestion control policy.
     */
    public String getCongestionControlPolicy() {

        return this.congestionControlPolicy;
    }

    /**
     * Sets the congestion control policy.
     *
     * @param congestionControlPolicy The new congestion control policy.
     */
    public void setCongestionControlPolicy(String congestionControlPolicy) {

        // Store and notify the change.
        String oldValue = this.congestionControlPolicy;
        this.congestionControlPolicy = congestionControlPolicy;
        sendAttributeChangeNotification("CongestionControlPolicy",
                "java.lang.String", oldValue, congestionControlPolicy);
    }

    /**
     * Returns the additional parameterable headers.
     *
     * @return The additional parameterable headers.
     */
    public String getAdditionalParameterableHeaders() {

        return this.additionalParameterableHeaders;
    }

    /**
     * Sets the additional parameterable headers.
     *
     * @param additionalParameterableHeaders The additional parameterable
     * headers.
     */
    public void setAdditionalParameterableHeaders(
            String additionalParameterableHeaders) {

        // Store and notify the change.
        String oldValue = this.additionalParameterableHeaders;
        this.additionalParameterableHeaders = additionalParameterableHeaders;
        sendAttributeChangeNotification(
                "AdditionalParameterableHeaders", "java.lang.String",
                oldValue, additionalParameterableHeaders);
    }

    /**
     * Returns whether the response executor is bypassed. The default value
     * is true.
     *
     * @return true if the response executor is bypassed, false otherwise.
     */
    public boolean isBypassResponseExecutor() {

        return this.bypassResponseExecutor;
    }

    /**
     * Sets whether the response executor is bypassed.
     *
     * @param bypassResponseExecutor true to bypass the response executor,
     * false otherwise.
     */
    public void setBypassResponseExecutor(boolean bypassResponseExecutor) {

        // Store and notify the change.
        boolean oldValue = this.bypassResponseExecutor;
        this.bypassResponseExecutor = bypassResponseExecutor;
        sendAttributeChangeNotification("BypassResponseExecutor",
                "java.lang.Boolean", Boolean.valueOf(oldValue),
                Boolean.valueOf(bypassResponseExecutor));
    }

    /**
     * Returns whether the request executor is bypassed. The default value
     * is true.
     *
     * @return true if the request executor is bypassed, false otherwise.
     */
    public boolean isBypassRequestExecutor() {

        return this.bypassRequestExecutor;
    }

    /**
     * Sets whether the request executor is bypassed.
     *
     * @param bypassRequestExecutor true to bypass the request executor,
     * false otherwise.
     */
    public void setBypassRequestExecutor(boolean bypassRequestExecutor) {

        // Store and notify the change.
        boolean oldValue = this.bypassRequestExecutor;
        this.bypassRequestExecutor = bypassRequestExecutor;
        sendAttributeChangeNotification("BypassRequestExecutor",
                "java.lang.Boolean", Boolean.valueOf(oldValue),
                Boolean.valueOf(bypassRequestExecutor));
    }

    /**
     * Returns whether the connectors relative to a container
     * are started externally from the container itself.
     *
     * @return true if the connectors relative to a container
     * are started externally from the container itself, false otherwise.
     */
    public boolean isConnectorsStartedExternally() {

        return this.connectorsStartedExternally;
    }

    /**
     * Sets whether the connectors relative to a container
     * are started externally from the container itself.
     *
     * @param connectorsStartedExternally true if the connectors relative to a container
     * are started externally from the container itself, false otherwise.
     */
    public void setConnectorsStartedExternally(
            boolean connectorsStartedExternally) {

        // Store and notify the change.
        boolean oldValue = this.connectorsStartedExternally;
        this.connectorsStartedExternally = connectorsStartedExternally;
        sendAttributeChangeNotification("ConnectorsStartedExternally",
                "java.lang.Boolean", Boolean.valueOf(oldValue),
                Boolean.valueOf(connectorsStartedExternally));
    }

    /**
     * Returns whether pending requests of a dialog are checked.
     * The default value is false.
     *
     * @return true if pending requests are checked, false otherwise.
     */
    public boolean isDialogPendingRequestChecking() {

        return this.dialogPendingRequestChecking;
    }

    /**
     * Sets whether pending requests of a dialog are checked.
     *
     * @param dialogPendingRequestChecking true to check pending requests,
     * false otherwise.
     */
    public void setDialogPendingRequestChecking(
            boolean dialogPendingRequestChecking) {

        // Store and notify the change.
        boolean oldValue = this.dialogPendingRequestChecking;
        this.dialogPendingRequestChecking = dialogPendingRequestChecking;
        sendAttributeChangeNotification(
                "DialogPendingRequestChecking", "java.lang.Boolean",
                Boolean.valueOf(oldValue), Boolean.valueOf(
                        dialogPendingRequestChecking));
    }

    /**
     * Returns the CallId header max length.
     *
     * @return The CallId header max length.
     */
    public int getCallIdMaxLength() {

        return this.callIdMaxLength;
    }

    /**
     * Sets the CallId header max length.
     *
     * @param callIdMaxLength The new call id header max length.
     */
    public void setCallIdMaxLength(int callIdMaxLength) {

        // Store and notify the change.
        int oldValue = this.callIdMaxLength;
        // There is no initializer, so this is 0 until it is set.
        this.callIdMaxLength = callIdMaxLength;
        sendAttributeChangeNotification("CallIdMaxLength",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(this.callIdMaxLength));
    }

    /**
     * Returns the tag hash max length.
     *
     * @return The tag hash max length.
     */
    public int getTagHashMaxLength() {

        return this.tagHashMaxLength;
    }

    /**
     * Sets the tag hash max length.
     *
     * @param tagHashMaxLength The new tag hash max length.
     */
    public void setTagHashMaxLength(int tagHashMaxLength) {

        // Store and notify the change.
        int oldValue = this.tagHashMaxLength;
        // There is no initializer, so this is 0 until it is set.
        this.tagHashMaxLength = tagHashMaxLength;
        sendAttributeChangeNotification("TagHashMaxLength",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(this.tagHashMaxLength));
    }

    /**
     * Returns whether HTTP follows SIP.
     *
     * @return true if HTTP follows SIP, false otherwise.
     */
    public boolean isHttpFollowsSip() {

        return this.httpFollowsSip;
    }

    /**
     * Sets whether HTTP follows SIP.
     *
     * @param httpFollowsSip true if HTTP follows SIP, false otherwise.
     */
    public void setHttpFollowsSip(boolean httpFollowsSip) {

        // Store and notify the change.
        boolean oldValue = this.httpFollowsSip;
        this.httpFollowsSip = httpFollowsSip;
        sendAttributeChangeNotification("HttpFollowsSip",
                "java.lang.Boolean", Boolean.valueOf(oldValue),
                Boolean.valueOf(this.httpFollowsSip));
    }

    /**
     * Returns whether pretty encoding is used or not.
     *
     * @return true if pretty encoding is used, false otherwise.
     */
    public boolean isUsePrettyEncoding() {

        return this.usePrettyEncoding;
    }

    /**
     * Sets whether pretty encoding is used or not.
     *
     * @param usePrettyEncoding true to use pretty encoding, false otherwise.
     */
    public void setUsePrettyEncoding(boolean usePrettyEncoding) {

        // Store and notify the change.
        boolean oldValue = this.usePrettyEncoding;
        this.usePrettyEncoding = usePrettyEncoding;
        sendAttributeChangeNotification("UsePrettyEncoding",
                "java.lang.Boolean", Boolean.valueOf(oldValue),
                Boolean.valueOf(this.usePrettyEncoding));
    }

    /**
     * Returns the DNS timeout value.
     *
     * @return The DNS timeout value.
     */
    public int getDnsTimeout() {

        return this.dnsTimeout;
    }

    /**
     * Sets the DNS timeout value.
     *
     * @param dnsTimeout The new DNS timeout value.
     */
    public void setDnsTimeout(int dnsTimeout) {

        // Store and notify the change.
        int oldValue = this.dnsTimeout;
        // Stored as given, with no range check.
        this.dnsTimeout = dnsTimeout;
        sendAttributeChangeNotification("DnsTimeout",
                "java.lang.Integer", Integer.valueOf(oldValue),
                Integer.valueOf(this.dnsTimeout));
    }

    /**
     * Returns the outbound SIP proxy.
     *
     * @return The outbound proxy value.
     */
    public String getOutboundProxy() {

        return this.outboundProxy;
    }

    /**
     * Sets the outbound SIP proxy.
     *
     * @param outboundProxy The new outbound proxy value.
     */
    public void setOutboundProxy(String outboundProxy) {

        // Store and notify the change.
        String oldValue = this.outboundProxy;
        // Null is allowed and is passed through to the notification unchanged. The same holds for
        // every String setter.
        this.outboundProxy = outboundProxy;
        sendAttributeChangeNotification("OutboundProxy", "java.lang.String",
                oldValue, this.outboundProxy);
    }
}
