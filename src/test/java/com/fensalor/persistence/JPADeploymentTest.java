/*
 * Deploys an EJB jar with a persistence unit and checks the container-managed, extended and
 * application-managed entity managers through its session beans. Setup builds a TestDomain with
 * the ORB, naming, transaction, JDBC and EJB services and the deployer, then writes
 * datasources.xml with an in-memory H2 database. It builds the jar from the three bean classes and
 * a persistence.xml, starts the server and only then deploys. The tests share one database and so
 * use distinct ids and names.
 */
package com.fensalor.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.persistence.beans.Item;
import com.fensalor.persistence.beans.ItemEditor;
import com.fensalor.persistence.beans.ItemStore;

import java.io.File;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An EJB jar with a persistence unit (TopLink Essentials on an H2 data source of the domain's
 * datasources.xml) deployed through J2EEDeployer; its session beans use the entity managers.
 */
public class JPADeploymentTest {
    /** As the shipped fensalor.conf has it: after naming, transactions and data sources. */
    public static final String EJB_SERVICE = "<SERVICE CLASS=\"com.fensalor.ejb.EJBService\">"
        + "<ATTRIBUTE NAME=\"ServicePriority\" VALUE=\"L\"/></SERVICE>";
    /**
     * Built once for the class; shutdown stops it.
     */
    private static TestDomain domain;

    @BeforeClass
    public static void deploy() throws Exception {
        // The services follow the thread pools and the Muxer in this order, with the EJB service
        // given as a SERVICE element so it can carry its priority.
        domain = new TestDomain("com.fensalor.corba.ORBService", "com.fensalor.naming.NameService",
                                "com.fensalor.transaction.TransactionService", "com.fensalor.jdbc.JDBCService",
                                EJB_SERVICE, "com.fensalor.deploy.runtime.J2EEDeployer");
        // Written before start so the JDBC service finds the data source; DB_CLOSE_DELAY=-1 keeps
        // the in-memory database alive while no connection is open.
        TestDomain.write(new File(domain.domain, "config/datasources.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<datasources><datasource name=\"jpatest\" jndi-name=\"jdbc/jpatest\" driver-class=\"org.h2.Driver\""
            + " url=\"jdbc:h2:mem:jpatest;DB_CLOSE_DELAY=-1\"><property name=\"user\" value=\"sa\"/></datasource>"
            + "</datasources>\n");
        // The "" prefix puts the classes at the jar root; the unit's tables are created in the
        // database at deployment.
        File jar = domain.archive("jpatest.jar", "", new Class<?>[] {Item.class, ItemStore.class, ItemEditor.class}, "META-INF/persistence.xml",
            "<persistence version=\"1.0\"><persistence-unit name=\"jpatest\">"
            + "<provider>oracle.toplink.essentials.PersistenceProvider</provider>"
            + "<jta-data-source>jdbc/jpatest</jta-data-source>"
            + "<class>" + Item.class.getName() + "</class>"
            + "<properties>"
            + "<property name=\"toplink.ddl-generation\" value=\"create-tables\"/>"
            + "<property name=\"toplink.ddl-generation.output-mode\" value=\"database\"/>"
            + "<property name=\"toplink.target-database\" value=\"HSQL\"/>"
            + "<property name=\"toplink.weaving\" value=\"false\"/>"
            + "</properties></persistence-unit></persistence>");
        // The deployer is taken from the running server's Config, so start must come first.
        domain.start();
        domain.deploy("jpatest", jar);
    }

    @AfterClass
    public static void shutdown() {
        // Null when construction failed, in which case there is nothing to stop.
        if (domain != null)
            domain.shutdown();
    }

    @SuppressWarnings("unchecked")
    private static <T> T bean(Class<T> type) throws Exception {
        // The name has the form java:global/<module>/<simple bean name>!<full class name>, for
        // example java:global/jpatest/ItemStore!com.fensalor.persistence.beans.ItemStore; the
        // no-argument context uses the naming system properties that TestDomain sets.
        return (T) new InitialContext().lookup("java:global/jpatest/" + type.getSimpleName() + "!" + type.getName());
    }

    @Test
    public void containerManagedEntityManagerPersistsAndQueries() throws Exception {
        ItemStore store = bean(ItemStore.class);
        // Two rows with the same name, so the count for "apple" is 2.
        store.add(1, "apple");
        store.add(2, "apple");
        assertEquals("apple", store.name(1));
        assertEquals(2L, store.count("apple"));
    }

    @Test
    public void extendedContextKeepsEntitiesManaged() throws Exception {
        ItemStore store = bean(ItemStore.class);
        // Row 10 is committed by the stateless bean before the editor loads it.
        store.add(10, "pear");
        ItemEditor editor = bean(ItemEditor.class);
        editor.load(10);
        assertTrue(editor.rename("quince"));   // still managed in the next call, outside a transaction
        editor.save();                         // the next transaction writes the change
        assertEquals("quince", store.name(10));
    }

    @Test
    public void applicationManagedFactoryWorks() throws Exception {
        ItemStore store = bean(ItemStore.class);
        store.addThroughFactory(20, "plum");
        // A count of 1 shows that the row persisted through the factory's own manager was
        // committed.
        assertEquals(1L, store.count("plum"));
    }
}
