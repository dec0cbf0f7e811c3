/*
 * Deploys one outbound connector resource as a service. startService builds the managed connection
 * factory through the module's class loader and wraps a connection pool in a connection manager.
 * It then creates the adapter's connection factory and binds a JNDI Reference naming this MBean,
 * then registers the two child factory MBeans and a JCAStats view. ResourceObjectFactory resolves
 * that Reference by reading this object's ConnectionFactoryObject attribute, so lookups hand out
 * connectionFactoryObj. stopService stops the pool, unbinds the name and unregisters the child
 * MBeans; the statistic getters only work once startService has run.
 */
package com.fensalor.connector;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;
import com.fensalor.connector.cxmgr.ConnectionPool;
import com.fensalor.connector.cxmgr.ConnectionPoolFactory;
import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.connector.security.SecurityManagerImpl;
import com.fensalor.deploy.runtime.OutboundResourceAdapterModel;
import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.service.Service;

import java.util.Map;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;

public class JCAResource extends Service implements JCAResourceMBean {

    private JCAService service;
    private OutboundResourceAdapterModel model;
    private ResourceAdapter ra;
    private ManagedConnectionFactory mcf;
    private ConnectionPool cxPool;
    private ConnectionManagerImpl cxManager;
    private Object connectionFactoryObj;
    private JCAConnectionFactory jcaConnectionFactory;
    private JCAManagedConnectionFactory jcaManagedConnectionFactory;
    private JCAStats jcaStats;

    public JCAResource(JCAService service, OutboundResourceAdapterModel model,
                       ResourceAdapter ra) {
        this.service = service;
        this.model = model;
        this.ra = ra;
        // The logger is named after the JNDI name, so a resource bound as eis/Orders logs under
        // JCA.eis/Orders.
        setLogger(Logger.getLogger("JCA." + model.getJndiName()));  
    }

    public String getJ2eeType() {
        return "JCAResource";
    }

    public String getName() {
        return model.getJndiName();
    }

    @Override
    public ObjectName getParent() {
        return model.objectName();
    }

    /**
     * Returns an empty array before startService creates the factory MBean and after stopService
     * unregisters and clears it.
     */
    public String[] getConnectionFactories() {
        if (jcaConnectionFactory == null) {
            return new String[0];
        } else {
            return new String[] {jcaConnectionFactory.getObjectName()};
        }
    }

    public Stats getStats() {
        return jcaStats;
    }

    public CompositeData getStatsData() {
        // cxPool is only assigned in startService, so this call needs the service to have started
        // at least once.
        return cxPool.getStatsData();
    }

    public long getWaitCount() {
        // This getter and the statistic getters below read live pool values through jcaStats,
        // which startService creates last; before that the field is null.
        return jcaStats.getWaitTime().getCount();
    }

    public long getMinTimeWaited() {
        return jcaStats.getWaitTime().getMinTime();
    }

    public long getMaxTimeWaited() {
        return jcaStats.getWaitTime().getMaxTime();
    }

    public long getTotalTimeWaited() {
        return jcaStats.getWaitTime().getTotalTime();
    }

    public int getWaitingThreadCount() {
        // Range statistics are longs, so the int cast keeps only the low 32 bits.
        return (int)jcaStats.getWaitingThreadCount().getCurrent();
    }

    public int getMaxWaitingThreadCount() {
        return (int)jcaStats.getWaitingThreadCount().getHighWaterMark();
    }

    public long getUseCount() {
        return jcaStats.getUseTime().getCount();
    }

    public long getMinTimeUsed() {
        return jcaStats.getUseTime().getMinTime();
    }

    public long getMaxTimeUsed() {
        return jcaStats.getUseTime().getMaxTime();
    }

    public long getTotalTimeUsed() {
        return jcaStats.getUseTime().getTotalTime();
    }

    public long getCreateCount() {
        return jcaStats.getCreateCount().getCount();
    }

    public long getCloseCount() {
        return jcaStats.getCloseCount().getCount();
    }

    public int getMinFreePoolSize() {
        return (int)jcaStats.getFreePoolSize().getLowerBound();
    }

    public int getMaxFreePoolSize() {
        return (int)jcaStats.getFreePoolSize().getUpperBound();
    }

    public int getMaxPoolSize() {
        return (int)jcaStats.getPoolSize().getUpperBound();
    }

    public int getCurrentConnectionCount() {
        return (int)jcaStats.getPoolSize().getCurrent();
    }

    public int getMaxConnectionCount() {
        return (int)jcaStats.getPoolSize().getHighWaterMark();
    }

    public int getCurrentAvailableConnectionCount() {
        return (int)jcaStats.getFreePoolSize().getCurrent();
    }

    public int getMaxAvailableConnectionCount() {
        return (int)jcaStats.getFreePoolSize().getHighWaterMark();
    }

    public OutboundResourceAdapterModel getOutboundResourceAdapter() {
        return model;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    public Object getConnectionFactoryObject() {
        return connectionFactoryObj;
    }

    public JCAConnectionFactory getJCAConnectionFactory() {
        return jcaConnectionFactory;
    }

    public JCAManagedConnectionFactory getJCAManagedConnectionFactory() {
        return jcaManagedConnectionFactory;
    }

    /**
     * Synchronized so that concurrent starts cannot both create a pool. A restart reuses the
     * existing pool and manager and only reapplies the model's current settings to them.
     */
    synchronized protected void startService() throws Exception {
        String jndiName = model.getJndiName();
        mcf = createManagedConnectionFactory();
        //连接池
        if (cxManager == null) {
            // Connection matching is on unless the VM option that forces no-match connections is
            // set.
            boolean match = !VMOptions.isJCAForceNoMatchConnection();
            cxPool = ConnectionPoolFactory.createConnectionPool(getName(), match);
            cxManager = new ConnectionManagerImpl();
            cxManager.setConnectionPool(cxPool);
        }
        cxManager.setJndiName(jndiName);
        //连接池参数
        cxPool.setIdleTimeout(model.getIdleTimeout());
        cxPool.setWaitTime(model.getMinWaitTime(), model.getMaxWaitTime());
        cxPool.setPoolSize(model.getMinFreePoolSize(), model.getMaxFreePoolSize(),
                           model.getMaxPoolSize(), 0);
        //安全管理
        Map<String,ResourcePrincipal> principalMap = model.getPrincipalMap();
        // A new security manager is built on each start from the model's principal map.
        cxManager.setSecurityManager(new SecurityManagerImpl(principalMap));
        //事务管理
        cxManager.setTransactionSupportLevel(model.getTransactionSupport());
        cxPool.start();
        //ConnectionFactory
        connectionFactoryObj = mcf.createConnectionFactory(cxManager);
        //JNDI绑定
        Reference ref = new Reference(model.getConnectionFactoryImplClass(),
                                      ResourceObjectFactory.class.getName(),
                                      null);
        ref.add(new StringRefAddr("name", getObjectName()));
        Context initCtx = new InitialContext();
        // Context.bind throws if the JNDI name is already bound, which aborts the start after the
        // pool is already running.
        initCtx.bind(jndiName, ref);
        // A Referenceable factory is handed the same reference that was bound.
        if (connectionFactoryObj instanceof Referenceable) {
            ((Referenceable)connectionFactoryObj).setReference(ref);
        }
        //JCAConnectionFactory MBean
        jcaConnectionFactory = new JCAConnectionFactory(this);
        // With a null name, JMX takes the object name from the MBean itself during registration.
        getMBeanServer().registerMBean(jcaConnectionFactory, null);
        //JCAManagedConnectionFactory MBean
        jcaManagedConnectionFactory = new JCAManagedConnectionFactory(this);
        getMBeanServer().registerMBean(jcaManagedConnectionFactory, null);
        //JCAStats
        jcaStats = new JCAStats(cxPool.getStats());
        jcaStats.setConnectionFactory(jcaConnectionFactory.getObjectName());
        jcaStats.setManagedConnectionFactory(jcaManagedConnectionFactory.getObjectName());
    }

    protected void stopService() throws Exception {
        // The pool stops first; a failed unbind is ignored so that the MBeans are still
        // unregistered.
        cxPool.stop();
        //JNDI解绑定
        try {
            Context initCtx = new InitialContext();
            initCtx.unbind(model.getJndiName());
        } catch (Exception ex) {
        }
        //卸载JCAConnectionFactory MBean
        if (jcaConnectionFactory != null) {
            try {
                getMBeanServer().unregisterMBean(jcaConnectionFactory.objectName());
                // The field is cleared only when unregistration succeeds, so
                // getConnectionFactories keeps reporting it after a failure.
                jcaConnectionFactory = null;
            } catch (Exception ex) {
            }
        }
        //卸载JCAManagedConnectionFactory MBean
        if (jcaManagedConnectionFactory != null) {
            try {
                getMBeanServer().unregisterMBean(jcaManagedConnectionFactory.objectName());
                jcaManagedConnectionFactory = null;
            } catch (Exception ex) {
            }
        }
    }

    private ManagedConnectionFactory createManagedConnectionFactory()
                throws ResourceException {
        try {
            // The class is loaded through the connector module's class loader, so classes packaged
            // in that module are visible.
            ClassLoader loader = model.getModule().getClassLoader();
            Class mcfClass = loader.loadClass(model.getManagedConnectionFactoryClass());
            ManagedConnectionFactory mcf =
                (ManagedConnectionFactory)mcfClass.newInstance();
            // The adapter is associated before the config properties are applied, and this step is
            // skipped when there is no adapter.
            if (ra != null && mcf instanceof ResourceAdapterAssociation) {
                ((ResourceAdapterAssociation)mcf).setResourceAdapter(ra);
            }
            model.getConfigProperties().setJavaBeanProperties(mcf);
            return mcf;
        } catch (ResourceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ResourceException(ex);
        }
    }
}
