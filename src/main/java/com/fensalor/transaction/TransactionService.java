/*
 * JMX-managed service that configures and starts the transaction subsystem. Setters validate and
 * store configuration and send attribute change notifications. initService and destroyService
 * register and unregister the JTA management resource. startService wires the ORB, either to a
 * remote transaction factory named by initServiceRef or to a local factory in its own POA. It then
 * publishes the TransactionManager, UserTransaction and synchronization registry through Config
 * and JNDI. All statistics getters read from the local factory and report zero while none exists,
 * which is also the case in remote mode.
 */
package com.fensalor.transaction;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.transaction.jta.TransactionSynchronizationRegistryImpl;
import com.fensalor.transaction.jta.UserTransactionImpl;
import com.fensalor.transaction.ots.RecoveryManager;
import com.fensalor.transaction.ots.TransactionCurrent;
import com.fensalor.transaction.ots.TransactionFactoryImpl;
import com.fensalor.transaction.ots.TransactionStats;
import com.fensalor.util.Utils;

import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.JTAStats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class TransactionService extends Service implements TransactionServiceMBean {
    public static final String SERVICE_NAME = "Transaction";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * Set by startService. Until then, setDefaultTimeout only stores the value instead of pushing
     * it to TransactionCurrent.
     */
    private TransactionCurrent current = null;
    /**
     * Created only in startService's local branch. A null value makes every statistic read as zero
     * and makes getStats return null.
     */
    private TransactionFactoryImpl tm = null;
    private JTAResource jtaResource = null;

    private String initServiceRef;
    private int defaultTimeout=600;
    private boolean enableTxLog=false;
    private int retryTimeout=300;
    private int retryInterval=60;
    private String txServerID="fensalorJTSServer";
    private String heuristicDecision="rollback";

    public static final String POA_KEY_TS = "TransactionService";
    public static final String POA_KEY_RC = "txRCPOA";
    public static final String POA_KEY_RES = "txResPOA";

    /**
     * Filled only by startService's local branch, so getPOA returns null before start or when a
     * remote factory is used.
     */
    private Map<String, POA> txPOAs = Utils.newMap();

    public TransactionService() {
        super(SERVICE_NAME);
    }
    
    @Override
    protected ObjectName getObjectName(MBeanServer workServer,
            ObjectName name) {
        return OBJECT_NAME;
    }

    public static TransactionService getInstance() {
        return (TransactionService)Config.getService(OBJECT_NAME);
    }

    public String getInitServiceRef() {
        return initServiceRef;
    }

    public void setInitServiceRef(String url) {
        this.initServiceRef = url;
    }

    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(int newValue) {
        // Negative values are ignored silently, and no notification is sent for them.
        if (newValue >= 0) {
            int oldValue = defaultTimeout;
            defaultTimeout = newValue;
            // Before start, the value is only stored here, and startService applies it to
            // TransactionCurrent later.
            if (current != null)
                TransactionCurrent.setDefaultTimeout(newValue);
            sendAttributeChangeNotification("DefaultTimeout", "java.lang.Integer",
                    new Integer(oldValue), new Integer(newValue));
        }
    }

    public boolean getEnableTxLog() {
        return enableTxLog;
    }

    public void setEnableTxLog(boolean newValue) {
        boolean oldValue = enableTxLog;
        enableTxLog = newValue;
        sendAttributeChangeNotification("EnableTxLog", "java.lang.Boolean",
                new Boolean(oldValue), new Boolean(newValue));
    }

    public int getRetryTimeout() {
        return retryTimeout;
    }

    public void setRetryTimeout(int newValue) {
        if (newValue >= 0) {
            int oldValue = retryTimeout;
            retryTimeout = newValue;
            sendAttributeChangeNotification("RetryTimeout", "java.lang.Integer",
                    new Integer(oldValue), new Integer(newValue));
        }
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int newValue) {
        if (newValue >= 0) {
            int oldValue = retryInterval;
            retryInterval = newValue;
            sendAttributeChangeNotification("RetryInterval", "java.lang.Integer",
                    new Integer(oldValue), new Integer(newValue));
        }
    }

    public String getHeuristicDecision() {
        return heuristicDecision;
    }

    public void setHeuristicDecision(String newValue) {
        // The check ignores case, but the value is stored as given, so "COMMIT" is kept in upper
        // case. A null value fails both comparisons and throws.
        if(!"commit".equalsIgnoreCase(newValue) && !"rollback".equalsIgnoreCase(newValue))
                throw new IllegalArgumentException("HeuristicDecision must be \"commit\" or \"rollback\"");
        String oldValue = heuristicDecision;
        heuristicDecision = newValue;
        sendAttributeChangeNotification("HeuristicDecision", "java.lang.String",
                oldValue, newValue);
    }

    public String getTxServerID() {
        return txServerID;
    }

    public void setTxServerID(String newValue) {
        String oldValue = txServerID;
        txServerID = newValue;
        sendAttributeChangeNotification("TxServerID", "java.lang.String", oldValue, newValue);
    }

    public long getActiveCount() {
        if (tm != null)
            return tm.stats().getActiveCount().getCount();
        else
            return 0L;
    }

    public long getCommittedCount() {
        if (tm != null)
            return tm.stats().getCommittedCount().getCount();
        else
            return 0L;
    }

    public long getRolledbackCount() {
        if (tm != null)
            return tm.stats().getRolledbackCount().getCount();
        else
            return 0L;
    }

    public long getTimedOutCount() {
        if (tm != null)
            return tm.stats().getTimedOutCount().getCount();
        else
            return 0L;
    }

    /**
     * The transaction count is the number of samples in the transaction-time statistic, not a
     * separate counter.
     */
    public long getTransactionCount() {
        if (tm != null)
            return tm.stats().getTransactionTime().getCount();
        else
            return 0L;
    }

    public long getMinTransactionTime() {
        if (tm != null)
            return tm.stats().getTransactionTime().getMinTime();
        else
            return 0L;
    }

    public long getMaxTransactionTime() {
        if (tm != null)
            return tm.stats().getTransactionTime().getMaxTime();
        else
            return 0L;
    }

    public long getTotalTransactionTime() {
        if (tm != null)
            return tm.stats().getTransactionTime().getTotalTime();
        else
            return 0L;
    }

    public long getAverageTransactionTime() {
        if (tm != null) {
            TimeStatistic stat = tm.stats().getTransactionTime();
            long count = stat.getCount();
            long total = stat.getTotalTime();
            // Uses integer division, which truncates. For example, a total of 250 over 3
            // transactions yields 83. A count of 0 returns 0 instead of dividing by zero.
            return count == 0 ? 0L : total / count;
        } else {
            return 0L;
        }
    }

    public long getNeedRecoveredStandaloneXAResourceCount() {
        if (tm != null)
            return tm.stats().getNeedRecoveredStandaloneXAResourceCount().getCount();
        else
            return 0L;
    }

    public long getRolledbackStandaloneXAResourceCount() {
        if (tm != null)
            return tm.stats().getRolledbackStandaloneXAResourceCount().getCount();
        else
            return 0L;
    }

    public long getForgottenStandaloneXAResourceCount() {
        if (tm != null)
            return tm.stats().getForgottenStandaloneXAResourceCount().getCount();
        else
            return 0L;
    }

    public long getNeedRecoveredTxCount() {
        if (tm != null)
            return tm.stats().getNeedRecoveredTxCount().getCount();
        else
            return 0L;
    }

    public long getCommittedRecoveredTxCount() {
        if (tm != null)
            return tm.stats().getCommittedRecoveredTxCount().getCount();
        else
            return 0L;
    }

    public long getRolledbackRecoveredTxCount() {
        if (tm != null)
            return tm.stats().getRolledbackRecoveredTxCount().getCount();
        else
            return 0L;
    }

    public long getIndoubtRecoveredTxCount() {
        if (tm != null)
            return tm.stats().getIndoubtRecoveredTxCount().getCount();
        else
            return 0L;
    }

    public long getResolvedIndoubtTxCount() {
        if (tm != null)
            return tm.stats().getResolvedIndoubtTxCount().getCount();
        else
            return 0L;
    }

    public long getFailingRecoveredTxCount() {
        if (tm != null)
            return tm.stats().getFailingRecoveredTxCount().getCount();
        else
            return 0L;
    }

    public long getSuccessfulRecoveredTxCount() {
        if (tm != null)
            return tm.stats().getSuccessfulRecoveredTxCount().getCount();
        else
            return 0L;
    }

    public JTAStats getStats() {
        if (tm != null)
            return tm.stats();
        else
            return null;
    }

    // -----------------------------------------------------------------------
    private static final String[] statItemNames = {
        "ActiveCount",
        "CommittedCount",
        "RolledbackCount",

        "TimedOutCount",
        "TransactionCount",
        "MinTransactionTime",

        "MaxTransactionTime",
        "TotalTransactionTime",
        // "AverageTransactionTime" Computed

        "NeedRecoveredStandaloneXAResourceCount",
        "RolledbackStandaloneXAResourceCount",
        "ForgottenStandaloneXAResourceCount",

        "NeedRecoveredTxCount",
        "CommittedRecoveredTxCount",
        "RolledbackRecoveredTxCount",

        "IndoubtRecoveredTxCount",
        "ResolvedIndoubtTxCount",
        "FailingRecoveredTxCount",

        "SuccessfulRecoveredTxCount",
    };

    /**
     * Built from statItemNames, which serve as both item names and descriptions, all typed as
     * long. There are 18 items. AverageTransactionTime is left out, so readers compute it from
     * TotalTransactionTime and TransactionCount. The order of statItemNames must match the value
     * array in getStatsData.
     */
    private static final CompositeType statCompositeType;

    static {
        try {
            OpenType[] statItemTypes = new OpenType[statItemNames.length];
            for (int i = 0; i < statItemTypes.length; i++)
                statItemTypes[i] = SimpleType.LONG;
            statCompositeType = new CompositeType("TransactionStats",
                "Transaction server statistics",
                statItemNames, statItemNames, statItemTypes);
        } catch (OpenDataException ex) {
            // A bad name list makes the class fail to load instead of failing on the first call.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * A single shared Long, used to fill every item when no local factory exists.
     */
    private static final Long ZERO = new Long(0L);

    public CompositeData getStatsData() {
        Object[] statItemValues;
        if (tm == null) {
            // With no local factory, every item reports zero, so the snapshot keeps the same shape
            // before start and in remote mode.
            statItemValues = new Object[statItemNames.length];
            for (int i = 0; i < statItemValues.length; i++)
                statItemValues[i] = ZERO;
        } else {
            // The cast requires the factory's statistics object to be a TransactionStats, which
            // has the recovery counters that JTAStats lacks.
            TransactionStats stats = (TransactionStats)tm.stats();
            statItemValues = new Object[] {
                new Long(stats.getActiveCount().getCount()),
                new Long(stats.getCommittedCount().getCount()),
                new Long(stats.getRolledbackCount().getCount()),

                new Long(stats.getTimedOutCount().getCount()),
                new Long(stats.getTransactionTime().getCount()),
                new Long(stats.getTransactionTime().getMinTime()),

                new Long(stats.getTransactionTime().getMaxTime()),
                new Long(stats.getTransactionTime().getTotalTime()),
                // average computed

                new Long(stats.getNeedRecoveredStandaloneXAResourceCount().getCount()),
                new Long(stats.getRolledbackStandaloneXAResourceCount().getCount()),
                new Long(stats.getForgottenStandaloneXAResourceCount().getCount()),

                new Long(stats.getNeedRecoveredTxCount().getCount()),
                new Long(stats.getCommittedRecoveredTxCount().getCount()),
                new Long(stats.getRolledbackRecoveredTxCount().getCount()),

                new Long(stats.getIndoubtRecoveredTxCount().getCount()),
                new Long(stats.getResolvedIndoubtTxCount().getCount()),
                new Long(stats.getFailingRecoveredTxCount().getCount()),

                new Long(stats.getSuccessfulRecoveredTxCount().getCount())
            };
            // Checked only when assertions are enabled. If the array length and the name count
            // differ, the CompositeDataSupport constructor below throws.
            assert statItemValues.length == statItemNames.length;
        }
        try {
            // CompositeDataSupport checks each value against its declared LONG type. Any mismatch
            // is rethrown unchecked.
            return new CompositeDataSupport(statCompositeType, statItemNames, statItemValues);
        } catch (OpenDataException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void initService() throws Exception {
        // Passing a null name to registerMBean makes the JMX server take the name from the MBean
        // itself. destroyService unregisters it through objectName().
        jtaResource = new JTAResource(this);
        getMBeanServer().registerMBean(jtaResource, null);

        // If servicePriority is not specified, its default value is "B".
        if (servicePriority == null)
            servicePriority = "B";
    }

    @Override
    protected void destroyService() throws Exception {
        // Unregisters the resource that initService registered, so the two must be called in that
        // order.
        getMBeanServer().unregisterMBean(jtaResource.objectName());
        jtaResource = null;
    }

    @Override
    protected void startService() throws Exception {
        // Recovery statistics start from zero on each start.
        RecoveryManager.resetStats();

        ORB orb = ORBManager.getORB();
        TransactionFactory tmRef = null;
        POA rootPOA;

        // Obtain TransactionCurrent.
        current = (TransactionCurrent)ORBManager.getTransactionCurrent(orb);

        // Pushes the configured timeout now, because setDefaultTimeout only forwards it once
        // current is set.
        TransactionCurrent.setDefaultTimeout(defaultTimeout);

        // 利用InitRef的JTS Service的时候先得到该JTS Service的引用，然后设置到TransactionCurrent中。
        if (initServiceRef != null && initServiceRef.length() > 0) {
            // Remote mode: the configured string reference becomes the transaction factory. No
            // local factory or POAs are created, so tm stays null.
            tmRef = TransactionFactoryHelper.narrow(orb.string_to_object(initServiceRef));
            current.factory(tmRef);
        } else {
            // Local mode: the factory is hosted in a new child POA of the root POA.
            rootPOA = (POA)orb.resolve_initial_references("RootPOA");

            // 创建存放Transactional Server的POA, 并激活该POA.
            Policy[] policies = new Policy[3];
            // TRANSIENT, SYSTEM_ID and RETAIN mean that factory references are valid only while
            // this POA exists.
            policies[0] = rootPOA.create_lifespan_policy(LifespanPolicyValue.TRANSIENT);
            policies[1] = rootPOA.create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID);
            policies[2] = rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN);
            POA tmPOA = rootPOA.create_POA(POA_KEY_TS, null, policies);
            txPOAs.put(POA_KEY_TS, tmPOA);
            // Requests to the POA are held until its manager is activated.
            tmPOA.the_POAManager().activate();

            // 创建Transactional Server.
            tm = new TransactionFactoryImpl(tmPOA);
            tmRef = tm.thisObject();
            // In local mode, current is given the servant object itself; tmRef keeps the CORBA
            // reference for registration below.
            current.factory(tm);

            // With logging enabled, coordinators and resources live in PERSISTENT POAs whose
            // servant activators rebuild servants from object ids. This lets references that were
            // handed out before a restart be served again.
            if (enableTxLog) {
                // 创建存放SubCoordinatorResource的POA, 并激活该POA.
                Policy[] txPolicies = new Policy[2];
                txPolicies[0] = rootPOA.create_lifespan_policy(LifespanPolicyValue.PERSISTENT);
                txPolicies[1] = rootPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
                POA txResPOA = rootPOA.create_POA(POA_KEY_RES, null, txPolicies);
                txResPOA.set_servant_manager(new SubCoordinatorResourceServantActivator());
                txPOAs.put(POA_KEY_RES, txResPOA);
                txResPOA.the_POAManager().activate();

                // 创建存放RecoveryCoordinator的POA, 并激活该POA.
                txPolicies = new Policy[2];
                txPolicies[0] = rootPOA.create_lifespan_policy(LifespanPolicyValue.PERSISTENT);
                txPolicies[1] = rootPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
                POA txRCPOA = rootPOA.create_POA(POA_KEY_RC, null, txPolicies);
                txRCPOA.set_servant_manager(new RecoveryCoordinatorServantActivator());
                txPOAs.put(POA_KEY_RC, txRCPOA);
                txRCPOA.the_POAManager().activate();
            }
            else {
                // Without logging, all three keys map to the factory's POA, so getPOA finds a POA
                // for every key.
                txPOAs.put(POA_KEY_RES, tmPOA);
                txPOAs.put(POA_KEY_RC, tmPOA);
            }
        }

        // 将JTS注册为Initial Service
        ORBService orbService = ORBService.getInstance();
        // Registers the remote or the local factory reference, whichever branch above produced it.
        orbService.registerInitialService("TransactionService", tmRef);

        // 获取TransactionManager的Initial Reference.
        TransactionManager txmgr=(TransactionManager)orb.resolve_initial_references("TransactionManager");

        // 构造TransactionSynchronizationRegistry和UserTransaction对象.
        TransactionSynchronizationRegistry syncreg=new TransactionSynchronizationRegistryImpl(txmgr);
        UserTransaction usertx=new UserTransactionImpl(txmgr);

        // Publishes the shared JTA objects so that other components can reach them through Config.
        Config.setTransactionManager(txmgr);
        Config.setTransactionSynchronizationRegistry(syncreg);
        Config.setUserTransaction(usertx);

        // Bind TransactionManager into JNDI
        Context nctx = new InitialContext();
        // rebind replaces any earlier binding, so a second start does not fail on an existing
        // name.
        nctx.rebind("java:/TransactionManager", txmgr);

        // 启用事务日志时启动RecoveryManager.
        if (enableTxLog)
            RecoveryManager.start();
    }

    @Override
    public void stop() {
    }

    public POA getPOA(String key) {
        // Keys are POA_KEY_TS, POA_KEY_RES and POA_KEY_RC.
        return txPOAs.get(key);
    }
}
