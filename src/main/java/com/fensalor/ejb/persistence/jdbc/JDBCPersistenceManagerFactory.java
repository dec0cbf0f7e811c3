/*
 * Builds, on the first request, a JDBC persistence manager for every container-managed entity bean
 * of a module and hands them out by container name. That first call runs init in a transaction of
 * its own. Init finds the DataSource through JNDI, reads the database's identifier limits, case
 * rules and quote string, and chooses a DBTypeMapper. It then creates the managers, prepares
 * relation join tables and finally parses EJB QL. The managers keep a reference to this factory
 * for connections, type lookups, identifier normalization and UID generators. undeploy drops
 * tables marked for auto-drop and clears the initialized flag, so the next request initializes
 * again.
 */
package com.fensalor.ejb.persistence.jdbc;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.PersistenceManager;
import com.fensalor.ejb.persistence.PersistenceManagerFactory;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public final class JDBCPersistenceManagerFactory
    extends PersistenceManagerFactory
{
    private static Logger log = Logger.getLogger("ejb.cmp.jdbc");

    /**
     * Debug-level tracing for the detected database, join table creation and failed drops.
     */
    private static void TRACE(String msg) {
        log.debug(msg);
    }

    EJBModule module;

    DataSource dataSource;

    String dbName;
    /**
     * Limits come from DatabaseMetaData, where 0 means no known limit; normalizeIdentifier only
     * truncates when the limit is positive.
     */
    int tableNameMax;
    int columnNameMax;
    /**
     * Both stay false when the database stores mixed-case identifiers, so names keep the case they
     * were written in.
     */
    boolean upperCaseIdentifiers;
    boolean lowerCaseIdentifiers;
    /**
     * Wraps every normalized identifier; it is set from metadata in init, with " " used when the
     * driver reports none.
     */
    String quoteString;

    DBTypeMapper typeMapper;

    /**
     * Shared per-name generators, created on demand by getUIDGenerator under this object's lock.
     */
    Map<String, UIDGenerator> uidGenerators = Utils.newMap();

    /**
     * Maps container name to manager; it is also the lock that makes the one-time init run in a
     * single thread.
     */
    private Map<String,PersistenceManager> pmMap = Utils.newMap();

    /**
     * Read and set under the pmMap lock in newPersistenceManager; undeploy clears it again.
     */
    private boolean initialized = false;

    public JDBCPersistenceManagerFactory(EJBModule module) {
        this.module = module;
    }

    public PersistenceManager newPersistenceManager(EntityContainer container)
        throws Exception
    {
        PersistenceManager pm;

        // Threads arriving while another runs init wait here, and if init succeeded they find
        // initialized true and the map filled.
        synchronized (pmMap) {
            if (!initialized) {

                TransactionManager tm = container.getTransactionManager();

                // Initialization runs in a transaction of its own, which is
                // committed or rolled back before the caller's transaction
                // is resumed.

                Transaction prevTx = tm.suspend();
                Exception exc;
                try {
                    // If begin fails, the caller's transaction is put back before rethrowing, and
                    // initialized stays false.
                    tm.begin();
                    exc = null;
                } catch (Exception ex) {
                    log.error("Failed to begin transaction", ex);
                    // suspend returns null when the caller has no transaction, which is why each
                    // resume is guarded.
                    if (prevTx != null) {
                        try {
                            tm.resume(prevTx);
                        } catch (Exception x) {
                            log.error("Failed to resume transaction", x);
                        }
                    }
                    throw ex;
                }
                try {
                    // Errors are held rather than thrown, so the transaction is always ended and
                    // the caller's one resumed before the error leaves.
                    init();
                } catch (Exception ex) {
                    exc = ex;
                }
                if (exc == null) {
                    try {
                        // A commit failure is only logged; initialized is still set to true.
                        tm.commit();
                    } catch (Exception x) {
                        log.error("Failed to commit transaction", x);
                    }
                } else {
                    try {
                        tm.rollback();
                    } catch (Exception x) {
                        log.error("Failed to rollback transaction", x);
                    }
                }
                if (prevTx != null) {
                    try {
                        tm.resume(prevTx);
                    } catch (Exception x) {
                        log.error("Failed to resume transaction", x);
                    }
                }
                if (exc != null) {
                    // With initialized still false, the next call runs init again.
                    throw exc;
                }
                initialized = true;
            }
            // Null when no manager was registered under this container's name.
            pm = pmMap.get(container.getName());
        }
        return pm;
    }

    private void init() throws Exception {
        // The module's own CMP resource wins; a null or empty name falls back to the service
        // default, and with neither set init fails.
        String jndiName = module.getCMPResourceJndiName();
        if (jndiName == null || jndiName.length() == 0) {
            EJBService service = EJBService.getInstance();
            jndiName = service.getDefaultEntityPersistenceDataSource();
            if (jndiName == null || jndiName.length() == 0)
                throw new Exception("No datasource configured for entity beans with container-managed persistence");
        }

        dataSource = (DataSource) new InitialContext().lookup(jndiName);

        // Opened only to read metadata, and closed in finally before any manager is built.
        Connection con = getConnection();
        
        try {
            DatabaseMetaData metadata = con.getMetaData();

            dbName = metadata.getDatabaseProductName();
            tableNameMax = metadata.getMaxTableNameLength();
            columnNameMax = metadata.getMaxColumnNameLength();
            if (!metadata.storesMixedCaseIdentifiers()) {
                upperCaseIdentifiers = metadata.storesUpperCaseIdentifiers();
                lowerCaseIdentifiers = metadata.storesLowerCaseIdentifiers();
            }
            // JDBC reports " " when identifier quoting is unsupported, so null or empty are
            // treated the same way.
            quoteString = metadata.getIdentifierQuoteString();
            if (quoteString == null || quoteString.length() == 0)
                quoteString = " ";

            TRACE("The database is '" + dbName + "'");

            typeMapper = DBTypeMapper.getTypeMapper(dbName);
            if (typeMapper == null) {
                log.notice("Unknown database product: " + dbName);
                // Called while the connection is still open, because the generic mapper is built
                // from this metadata's type info.
                typeMapper = DBTypeMapper.getTypeMapper(metadata);
            }
        } finally {
            con.close();
        }

        // Runs after the metadata fields are set, since each manager is built with a reference to
        // this factory and its init runs here.
        EJBModel[] ejbs = module.getEjbList();
        for (int i = 0; i < ejbs.length; i++) {
            if (ejbs[i] instanceof EntityBeanModel) {
                EntityBeanModel entity = (EntityBeanModel) ejbs[i];
                if (entity.isCMP()) {
                    EntityContainer cont = (EntityContainer) entity.getContainer();
                    PersistenceManager pm = new JDBCPersistenceManager(this);
                    pm.init(cont);
                    pmMap.put(cont.getName(), pm);
                }
            }
        }

        // Join tables are handled after every entity manager exists; relations without join info
        // are skipped.
        EJBRelation[] relations = module.getRelations();
        for (int i = 0; i < relations.length; i++) {
            if (relations[i].getJoinInfo() != null) {
                initJoinInfo(relations[i].getJoinInfo());
            }
        }

        // EJB QL queries are parsed last, when all table, column and join names are set.
        for (PersistenceManager pm : pmMap.values())
            ((JDBCPersistenceManager) pm).parseEjbQLQueries();
    }

    /**
     * Normalizes the join table and column names in place and caches each column's JDBC type; with
     * autoCreateJoinTable it also issues CREATE TABLE.
     */
    private void initJoinInfo(CMRJoin join) throws SQLException {

        CMPField[] sourceFields = join.source.cmpFields;
        CMPField[] sinkFields   = join.sink.cmpFields;

        String tableName = normalizeTableName(join.getJoinTableName());
        // Written back so undeploy later drops the table under the same normalized name.
        join.joinTableName = tableName;

        for (int i = 0; i < sourceFields.length; i++) {
            sourceFields[i].column     = normalizeColumnName(sourceFields[i].getColumnName());
            sourceFields[i].jdbcType   = getJDBCTypeFor(sourceFields[i].type);
        }

        for (int i = 0; i < sinkFields.length; i++) {
            sinkFields[i].column     = normalizeColumnName(sinkFields[i].getColumnName());;
            sinkFields[i].jdbcType   = getJDBCTypeFor(sinkFields[i].type);
        }

        if (join.autoCreateJoinTable) {

            // For source columns S1, S2 and sink column K1, the statement reads CREATE TABLE t (S1
            // type NOT NULL, S2 type NOT NULL, K1 type NOT NULL, CONSTRAINT PK_t PRIMARY KEY
            // (...)); every column is NOT NULL.
            String query = "CREATE TABLE " + tableName + " (";
            for (int i = 0; i < sourceFields.length; i++) {
                if (i > 0) query += ", ";
                String typeName = getSQLTypeFor(sourceFields[i].type);
                query += sourceFields[i].column + " " + typeName + " NOT NULL";
            }
            for (int i = 0; i < sinkFields.length; i++) {
                String typeName = getSQLTypeFor(sinkFields[i].type);
                query += ", " + sinkFields[i].column + " " + typeName + " NOT NULL";
            }

            // Drops the first and last character of the normalized table name, which are the quote
            // marks when the quote string is one character, so a double-quoted ORDERS yields
            // PK_ORDERS, which is then normalized again as a table name.
            String constraintName = "PK_" + tableName.substring(1, tableName.length() - 1);
            query += ", CONSTRAINT " + normalizeTableName(constraintName) + " PRIMARY KEY (";

            // With a single-valued sink role, the source columns alone form the key; with a
            // single-valued source role, the sink columns; otherwise both sets together.
            if (join.sink.role.isOne()) {
                for (int i = 0; i < sourceFields.length; i++) {
                    if (i > 0) query += ", ";
                    query += sourceFields[i].column;
                }
            } else if (join.source.role.isOne()) {
                for (int i = 0; i < sinkFields.length; i++) {
                    if (i > 0) query += ", ";
                    query += sinkFields[i].column;
                }
            } else {
                for (int i = 0; i < sourceFields.length; i++) {
                    if (i > 0) query += ", ";
                    query += sourceFields[i].column;
                }
                for (int i = 0; i < sinkFields.length; i++) {
                    query += ", " + sinkFields[i].column;
                }
            }
            query += "))";

            TRACE("Create join table query: " + query);

            Connection conn  = null;
            Statement  stmt  = null;
            try {
                conn = getConnection();
                stmt = conn.createStatement();
                stmt.executeUpdate(query);
            } catch (SQLException ex) {
                TRACE("Create table failed: " + ex);
            } finally {
                closeResources(conn, stmt, null);
            }
        }
    }

    public void undeploy() throws Exception {
        // Nothing was created or looked up, so there is nothing to drop.
        if (!initialized) {
            return;
        }
        try {
            EJBModel[] ejbs = module.getEjbList();
            for (int i = 0; i < ejbs.length; i++) {
                if (ejbs[i] instanceof EntityBeanModel) {
                    EntityBeanModel entity = (EntityBeanModel) ejbs[i];
                    if (entity.isCMP()) {
                        AbstractSchema schema = entity.getAbstractSchema();
                        if (schema.autoDropTable) {
                            // Each drop failure is traced and skipped, so the remaining tables are
                            // still dropped.
                            try {
                                dropTable(schema.tableName);
                            } catch (SQLException ex) {
                                TRACE("Drop table failed: " + ex);
                            }
                        }                        
                    }
                }
            }
            EJBRelation[] relations = module.getRelations();
            for (int i = 0; i < relations.length; i++) {
                CMRJoin join = relations[i].getJoinInfo();
                if (join != null && join.autoDropJoinTable) {
                    try {
                        dropTable(join.joinTableName);
                    } catch (SQLException ex) {
                        TRACE("Drop table failed: " + ex);
                    }
                }
            }
        } finally {
            // Reset even when a drop throws something other than SQLException, so the next
            // newPersistenceManager call reinitializes.
            initialized = false;
        }
    }

    private void dropTable(String tableName) throws SQLException {
        // Failures propagate to the caller; resources are still closed in finally.
        String  query = "DROP TABLE " + tableName;
        Connection conn  = null;
        Statement  stmt  = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        } finally {
            closeResources(conn, stmt, null);
        }
    }

    String getDatabaseName() {
        return dbName;
    }

    int getJDBCTypeFor(Class<?> javaClass) throws SQLException {
        return typeMapper.getJDBCTypeFor(javaClass);
    }

    String getSQLTypeFor(Class<?> javaClass) throws SQLException {
        return typeMapper.getSQLTypeFor(javaClass);
    }

    String normalizeTableName(String tableName) {
        return normalizeIdentifier(tableName, tableNameMax);
    }

    String normalizeColumnName(String columnName) {
        return normalizeIdentifier(columnName, columnNameMax);
    }

    /**
     * An identifier already enclosed in quoteString keeps its text but loses one character at each
     * end. Any other identifier is truncated to maxLength when that is positive and case-folded as
     * the database stores names. Both kinds are then wrapped in quoteString. For example, with a
     * double-quote string, upper-case storage and limit 8, orderItems becomes "ORDERITE", while
     * "orderItems" stays "orderItems".
     */
    private final String normalizeIdentifier(String identifier, int maxLength) {
        if (identifier.startsWith(quoteString) &&
            identifier.endsWith(quoteString)) {
            identifier = identifier.substring(1, identifier.length() - 1);
        } else {
            if (maxLength > 0 && identifier.length() > maxLength) {
                identifier = identifier.substring(0, maxLength);
            }
            if (upperCaseIdentifiers) {
                identifier = identifier.toUpperCase();
            } else if (lowerCaseIdentifiers) {
                identifier = identifier.toLowerCase();
            }
        }
        identifier = quoteString + identifier + quoteString;
        return identifier;
    }

    /**
     * Synchronized so that one generator per name is created; a failed construction is wrapped in
     * EJBException and not cached, so a later call tries again.
     */
    synchronized UIDGenerator getUIDGenerator(String name) {
        UIDGenerator generator = uidGenerators.get(name);
        if (generator == null) {
            try {
                generator = new UIDGenerator(this, name);
                uidGenerators.put(name, generator);
            } catch (SQLException ex) {
                throw new EJBException(ex);
            }
        }
        return generator;
    }

    Connection getConnection() throws SQLException {
        try {
            // The DataSource call runs with a NullInvocation as the current invocation, and the
            // context is left in finally whether the call succeeds or not.
            Invocation inv = new NullInvocation();
            InvocationContext.enter(inv);
            return dataSource.getConnection();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any non-SQL exception is turned into an InternalError.
            throw new InternalError("Unexceted exception");
        } finally {
            InvocationContext.leave(null);
        }
    }

    /**
     * Closes in reverse order of creation, skips nulls and ignores close failures, so one failing
     * close does not stop the rest.
     */
    void closeResources(Connection conn, Statement stmt, ResultSet rs) {
        if (rs != null) {
            try { rs.close(); } catch (Exception ex) { }
        }
        if (stmt != null) {
            try { stmt.close(); } catch (Exception ex) { }
        }
        if (conn != null) {
            try { conn.close(); } catch (Exception ex) { }
        }
    }

    /**
     * An invocation with no environment, module, application, component or container: every
     * accessor returns null or false, pre-invoke does nothing, and post-invoke hands back the
     * exception it is given.
     */
    private static class NullInvocation extends Invocation {
        public NullInvocation() {
            super();
        }
        public EnvContext getEnvContext() { return null;  }
        public ModuleContext getModuleContext() { return null; }
        public AppContext getAppContext() { return null; }
        public Object getComponent() { return null; }
        public J2EEModule getJ2EEModule() { return null; }
        public Object getContainer() { return null; }
        protected String currentRealm() throws Exception { return null; }
        protected boolean isPwdTransEncrypted() { return false; }
        protected ClassLoader getClassLoader() { return null; }
        protected void doPreInvoke() throws Exception { }
        protected Throwable doPostInvoke(Throwable exception) { return exception; }
    }
}
