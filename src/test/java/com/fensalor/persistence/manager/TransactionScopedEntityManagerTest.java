/*
 * Tests container-managed and application-managed entity managers. At setup the persistence unit
 * is written into a temporary META-INF/persistence.xml that lists only Item, and TopLink
 * Essentials creates its table in an in-memory H2 database. A LocalJta is installed in Config as
 * both transaction manager and synchronization registry before the unit is loaded, and the tests
 * drive transactions through it with begin, commit and rollback. The database and factory persist
 * across tests, so each test uses its own Item id. The last test swaps the provider for logging
 * proxies.
 */
package com.fensalor.persistence.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.server.Config;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.PersistenceContextType;
import javax.persistence.Table;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Container-managed entity managers of a persistence unit read from persistence.xml, with TopLink
 * Essentials on an in-memory H2 database and a local JTA transaction manager.
 */
public class TransactionScopedEntityManagerTest {
    @Entity(name = "Item")
    @Table(name = "JPA_ITEM")
    public static class Item {
        @Id
        private int id;
        private String name;

        public Item() {
        }

        Item(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Shared by every test. Only one transaction can be open on it at a time, so each test ends
     * its own transaction.
     */
    private static LocalJta jta;
    private static EntityManagerFactoryImpl emf;

    @BeforeClass
    public static void setUp() throws Exception {
        jta = new LocalJta();
        Config.setTransactionManager(jta);
        Config.setTransactionSynchronizationRegistry(jta);
        // Confirms that Config now returns this jta; otherwise the message names the likely cause.
        assertSame("another test set the transaction manager", jta, Config.getTransactionManager());

        File root = Files.createTempDirectory("pu").toFile();
        new File(root, "META-INF").mkdir();
        // create-tables with output mode database builds JPA_ITEM directly in H2. Weaving is off,
        // and exclude-unlisted-classes restricts the unit to the listed Item class.
        String xml = "<persistence version=\"1.0\"><persistence-unit name=\"test\">"
            + "<provider>oracle.toplink.essentials.PersistenceProvider</provider>"
            + "<class>" + Item.class.getName() + "</class>"
            + "<exclude-unlisted-classes>true</exclude-unlisted-classes>"
            + "<properties>"
            + "<property name=\"toplink.ddl-generation\" value=\"create-tables\"/>"
            + "<property name=\"toplink.ddl-generation.output-mode\" value=\"database\"/>"
            + "<property name=\"toplink.target-database\" value=\"HSQL\"/>"
            + "<property name=\"toplink.weaving\" value=\"false\"/>"
            + "<property name=\"toplink.logging.level\" value=\"WARNING\"/>"
            + "</properties></persistence-unit></persistence>";
        Files.write(new File(root, "META-INF/persistence.xml").toPath(), xml.getBytes("UTF-8"));

        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the JVM's lifetime, so rows
        // written by one test are visible to later ones.
        ds.setURL("jdbc:h2:mem:jpa;DB_CLOSE_DELAY=-1");
        // The root is registered so its META-INF/persistence.xml is read. The same data source
        // serves both JTA and non-JTA access, so both see one database.
        PersistenceUnitLoader loader = PersistenceUnitLoader.create(new DynamicClassLoader(Item.class.getClassLoader()));
        loader.addPersistenceUnitRoot(root);
        loader.getPersistenceUnit("test").setJtaDataSource(ds);
        loader.getPersistenceUnit("test").setNonJtaDataSource(ds);
        emf = loader.getEntityManagerFactory("test");
    }

    private static EntityManager containerEm() {
        return emf.createContainerEntityManager(PersistenceContextType.TRANSACTION, null);
    }

    @Test
    public void oneTransactionSharesOnePersistenceContext() throws Exception {
        EntityManager em1 = containerEm();
        EntityManager em2 = containerEm();
        jta.begin();
        Item item = new Item(1, "one");
        em1.persist(item);
        assertSame(item, em2.find(Item.class, 1));
        assertTrue(em2.isJoinedToTransaction());
        jta.commit();

        assertFalse(em1.isJoinedToTransaction());
        Item found = em1.find(Item.class, 1);
        assertNotSame(item, found);
        assertEquals("one", found.name);
        // COUNT's result type depends on the provider, so it is read as a Number and compared as a
        // long.
        assertEquals(1L, ((Number) em1.createQuery("SELECT COUNT(i) FROM Item i WHERE i.id = :id")
            .setParameter("id", 1).getSingleResult()).longValue());
    }

    @Test
    public void contextEndsWithTheTransaction() throws Exception {
        EntityManager em = containerEm();
        jta.begin();
        em.persist(new Item(2, "two"));
        jta.rollback();
        assertNull(em.find(Item.class, 2));

        jta.begin();
        em.persist(new Item(6, "six"));
        jta.commit();
        jta.begin();
        Item item = em.find(Item.class, 6);
        assertTrue(em.contains(item));
        jta.commit();
        assertFalse(em.contains(item));
    }

    @Test
    public void changesNeedATransaction() {
        EntityManager em = containerEm();
        try {
            em.persist(new Item(3, "three"));
            fail();
        } catch (TransactionRequiredException expected) {
        }
        try {
            em.close();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            em.createQuery("DELETE FROM Item i").executeUpdate();
            fail();
        } catch (TransactionRequiredException expected) {
        }
    }

    @Test
    public void extendedContextOutlivesTheTransaction() throws Exception {
        jta.begin();
        // An extended context created inside the transaction keeps item 4 managed after the
        // commit. A transaction-scoped manager reads the committed row.
        EntityManager em = emf.createContainerEntityManager(PersistenceContextType.EXTENDED, null);
        Item item = new Item(4, "four");
        em.persist(item);
        jta.commit();
        assertTrue(em.contains(item));
        assertEquals("four", containerEm().find(Item.class, 4).name);
    }

    @Test
    public void applicationManagedEntityManagerJoinsTheTransaction() throws Exception {
        // The application-managed manager is created before begin, so it must call joinTransaction
        // for the commit to write item 5.
        EntityManager em = emf.createEntityManager();
        jta.begin();
        em.joinTransaction();
        em.persist(new Item(5, "five"));
        jta.commit();
        em.close();
        assertFalse(em.isOpen());
        assertEquals("five", containerEm().find(Item.class, 5).name);
    }

    /** TopLink Essentials has no typed queries, so the provider here is a stub that logs its calls. */
    @Test
    public void typedQueryOutsideATransactionClosesItsEntityManager() {
        List<String> calls = new ArrayList<String>();
        // The query stub answers getResultList with an empty list and setParameter with itself.
        // The manager stub answers createQuery with the query, and the factory stub answers
        // createEntityManager with the manager stub.
        TypedQuery<?> query = stub(TypedQuery.class, calls, Collections.emptyList());
        EntityManagerFactory provider = stub(EntityManagerFactory.class, calls, stub(EntityManager.class, calls, query));
        // No transaction is active here. The expected list shows that each getResultList opens a
        // manager, replays createQuery and setParameter, runs the query and closes the manager.
        // With two executions the five calls appear twice.
        TypedQuery<Item> q = new TransactionScopedEntityManager(new ManagedEntityManagerFactory(provider, null, null, jta))
            .createQuery("SELECT i FROM Item i WHERE i.id = :id", Item.class).setParameter("id", 1);
        q.getResultList();
        q.getResultList();
        List<String> once = Arrays.asList("createEntityManager", "createQuery", "setParameter", "getResultList", "close");
        List<String> twice = new ArrayList<String>(once);
        twice.addAll(once);
        assertEquals(twice, calls);
    }

    /** Logs each call's method name; answers with the stub itself where it fits, else with result. */
    private static <T> T stub(Class<T> type, List<String> calls, Object result) {
        // Every call, including Object methods such as hashCode or toString, is logged, so the
        // exact-list assertion requires that the code under test makes none. A method whose
        // declared return type accepts the proxy gets the proxy back, which keeps fluent setters
        // chained; any other method gets result.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            calls.add(m.getName());
            return m.getReturnType().isInstance(p) ? p : result;
        }));
    }
}
