/*
 * Deploys, on an in-memory H2 data source, an ejb-jar descriptor that is assembled from strings in
 * deploy() and whose CMP entity classes are nested in this class. The tests then exercise
 * creation, EJB QL finders, relations, a select method, removal, a compound key and a query that
 * does not parse. The tests run in name order and share the database. b uses the customers that a
 * created, and c_removeUnlinksRelations removes what b linked. The homes looked up once in
 * deploy() serve every test.
 */
package com.fensalor.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.persistence.TestDomain;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two CMP 2.x entity beans in a one-to-many relation (customer and orders), with EJB QL finders
 * and a select method, deployed through J2EEDeployer on an H2 data source; the persistence manager
 * creates the tables.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CMPDeploymentTest {

    /**
     * The local view of CustomerBean. Its finders and the select behind totalSpent get their EJB
     * QL from the descriptor written in deploy().
     */
    public interface Customer extends EJBLocalObject {
        String getName();
        String getCity();
        void setCity(String city);
        void addOrder(PurchaseOrder order);
        int orderCount();
        double totalSpent() throws FinderException;
    }

    /**
     * create reaches CustomerBean.ejbCreate. Each finder except findByPrimaryKey takes its query
     * from deploy(). The Collection results hold Customer local objects, which keys() turns into
     * their ids.
     */
    public interface CustomerHome extends EJBLocalHome {
        Customer create(Integer id, String name, String city) throws CreateException;
        Customer findByPrimaryKey(Integer id) throws FinderException;
        Collection findByCities(String namePattern) throws FinderException;
        Collection findWithoutOrders() throws FinderException;
        Customer findByOrder(PurchaseOrder order) throws FinderException;
    }

    public interface PurchaseOrder extends EJBLocalObject {
        Customer getCustomer();
        void setCustomer(Customer customer);
    }

    public interface PurchaseOrderHome extends EJBLocalHome {
        PurchaseOrder create(Integer id, double total) throws CreateException;
        PurchaseOrder findByPrimaryKey(Integer id) throws FinderException;
        Collection findByTotal(double min, double max) throws FinderException;
    }

    /**
     * Empty lifecycle callbacks, so the entity beans below need only declare their CMP accessors
     * and create methods.
     */
    public static abstract class Entity implements EntityBean {
        public void setEntityContext(EntityContext ctx) {}
        public void unsetEntityContext() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbLoad() {}
        public void ejbStore() {}
        public void ejbRemove() {}
    }

    /**
     * The container implements the abstract accessors of the CMP fields id, name and city, the CMR
     * field orders and the select method ejbSelectTotal.
     */
    public static abstract class CustomerBean extends Entity {
        public abstract Integer getId();
        public abstract void setId(Integer id);
        public abstract String getName();
        public abstract void setName(String name);
        public abstract String getCity();
        public abstract void setCity(String city);
        public abstract Collection getOrders();
        public abstract void setOrders(Collection orders);
        public abstract double ejbSelectTotal(Integer id) throws FinderException;

        /**
         * With container-managed persistence the key comes from the CMP fields just set, so
         * ejbCreate returns null.
         */
        public Integer ejbCreate(Integer id, String name, String city) throws CreateException {
            setId(id);
            setName(name);
            setCity(city);
            return null;
        }

        public void ejbPostCreate(Integer id, String name, String city) {}

        @SuppressWarnings("unchecked")
        public void addOrder(PurchaseOrder order) {
            // Adding to the container-managed collection links the order to this customer. Test c
            // later finds the link from the order's side, where it has been removed.
            getOrders().add(order);
        }

        public int orderCount() {
            return getOrders().size();
        }

        /**
         * Runs the SUM select for this customer's id. For example, orders of 100.0 and 250.0 give
         * 350.0.
         */
        public double totalSpent() throws FinderException {
            return ejbSelectTotal(getId());
        }
    }

    /**
     * CMP fields id and total, plus the single-valued CMR field customer, which is the Many side
     * of the relation.
     */
    public static abstract class PurchaseOrderBean extends Entity {
        public abstract Integer getId();
        public abstract void setId(Integer id);
        public abstract double getTotal();
        public abstract void setTotal(double total);
        public abstract Customer getCustomer();
        public abstract void setCustomer(Customer customer);

        /**
         * As in CustomerBean, null is returned because the container builds the Integer key from
         * the id field.
         */
        public Integer ejbCreate(Integer id, double total) throws CreateException {
            setId(id);
            setTotal(total);
            return null;
        }

        public void ejbPostCreate(Integer id, double total) {}
    }

    /** An entity whose primary key class holds two of its CMP fields. */
    public static class LineKey implements java.io.Serializable {
        /**
         * The public field names match the CMP fields id and no of LineBean, which fill the key.
         */
        public Integer id;
        public String no;
        /**
         * A public no-argument constructor lets the container create keys itself.
         */
        public LineKey() {}
        LineKey(Integer id, String no) { this.id = id; this.no = no; }
        /**
         * Keys are equal only when both parts are equal, so (1, "a") and (1, "b") are two rows.
         */
        public boolean equals(Object o) { return o instanceof LineKey && ((LineKey) o).id.equals(id) && ((LineKey) o).no.equals(no); }
        /**
         * XOR of the two hash codes, so keys that are equal always hash the same.
         */
        public int hashCode() { return id.hashCode() ^ no.hashCode(); }
    }

    public interface Line extends EJBLocalObject {
        int getQty();
    }

    public interface LineHome extends EJBLocalHome {
        Line create(Integer id, String no, int qty) throws CreateException;
        Line findByPrimaryKey(LineKey key) throws FinderException;
    }

    /**
     * id and no together form the compound LineKey, and qty is an ordinary CMP field.
     */
    public static abstract class LineBean extends Entity {
        public abstract Integer getId();
        public abstract void setId(Integer id);
        public abstract String getNo();
        public abstract void setNo(String no);
        public abstract int getQty();
        public abstract void setQty(int qty);

        /**
         * Declared to return LineKey because the descriptor names that as the key class; the value
         * is null, as with the Integer keys.
         */
        public LineKey ejbCreate(Integer id, String no, int qty) throws CreateException {
            setId(id);
            setNo(no);
            setQty(qty);
            return null;
        }

        public void ejbPostCreate(Integer id, String no, int qty) {}
    }

    /** The bean of the module with a bad query. */
    public interface Item extends EJBLocalObject {}

    /**
     * findBetween gets a query in d_badQueryFailsDeployment that has no upper bound, so that
     * deployment must fail.
     */
    public interface ItemHome extends EJBLocalHome {
        Item findByPrimaryKey(Integer id) throws FinderException;
        Collection findBetween(Integer min, Integer max) throws FinderException;
    }

    /**
     * The only CMP field is id, since entity("Item", "", ...) adds no others.
     */
    public static abstract class ItemBean extends Entity {
        public abstract Integer getId();
        public abstract void setId(Integer id);
    }

    /**
     * Set in deploy() and shared by every test; shutdown() checks domain for null.
     */
    private static TestDomain domain;
    private static CustomerHome customers;
    private static PurchaseOrderHome orders;

    /**
     * Builds one <entity> element whose class names are nested classes of this test. For example,
     * "Customer" gives ...CMPDeploymentTest$CustomerHome, ...$Customer and ...$CustomerBean. The
     * abstract schema name equals the ejb-name, which is the name the EJB QL uses after FROM. The
     * key is an Integer held in the field id.
     */
    private static String entity(String name, String fields, String queries) {
        String prefix = CMPDeploymentTest.class.getName() + "$" + name;
        StringBuilder b = new StringBuilder("<entity><ejb-name>" + name + "</ejb-name><local-home>" + prefix
            + "Home</local-home><local>" + prefix + "</local><ejb-class>" + prefix + "Bean</ejb-class>"
            + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.Integer</prim-key-class>"
            + "<reentrant>false</reentrant><cmp-version>2.x</cmp-version><abstract-schema-name>" + name
            + "</abstract-schema-name>");
        // id is always prepended. With fields "" the text "id " splits into just ["id"], because
        // split drops trailing empty strings.
        for (String f : ("id " + fields).split(" "))
            b.append("<cmp-field><field-name>").append(f).append("</field-name></cmp-field>");
        // The queries go after primkey-field. The Line entity later removes that element again for
        // its compound key.
        return b.append("<primkey-field>id</primkey-field>").append(queries).append("</entity>").toString();
    }

    /**
     * Builds one <query> element. params is a space-separated list of parameter type names, in the
     * order of ?1, ?2 and so on.
     */
    private static String query(String method, String params, String ejbql) {
        StringBuilder b = new StringBuilder("<query><query-method><method-name>" + method + "</method-name><method-params>");
        // An empty params string splits into [""]; the length check skips that entry, so
        // no-argument finders get an empty method-params element.
        for (String p : params.split(" "))
            if (p.length() > 0)
                b.append("<method-param>").append(p).append("</method-param>");
        return b.append("</method-params></query-method><ejb-ql>").append(ejbql).append("</ejb-ql></query>").toString();
    }

    @BeforeClass
    public static void deploy() throws Exception {
        // The EJB service is pointed at jdbc/cmptest as the default data source for entity
        // persistence.
        domain = new TestDomain("com.fensalor.corba.ORBService", "com.fensalor.naming.NameService",
                                "com.fensalor.transaction.TransactionService", "com.fensalor.jdbc.JDBCService",
                                "<SERVICE CLASS=\"com.fensalor.ejb.EJBService\"><ATTRIBUTE NAME=\"ServicePriority\" VALUE=\"L\"/>"
                                + "<ATTRIBUTE NAME=\"DefaultEntityPersistenceDataSource\" VALUE=\"jdbc/cmptest\"/></SERVICE>",
                                "com.fensalor.deploy.runtime.J2EEDeployer");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. That lets test
        // a reach the same database through DriverManager.
        TestDomain.write(new File(domain.domain, "config/datasources.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<datasources><datasource name=\"cmptest\" jndi-name=\"jdbc/cmptest\" driver-class=\"org.h2.Driver\""
            + " url=\"jdbc:h2:mem:cmptest;DB_CLOSE_DELAY=-1\"><property name=\"user\" value=\"sa\"/></datasource>"
            + "</datasources>\n");
        // findByCities matches customers in Rome or Paris whose name is LIKE ?1, newest name
        // first. For Line the Integer key class is replaced by LineKey and primkey-field is
        // removed, because a compound key names no single field. The relation makes Customer the
        // One side, holding orders as a Collection, and PurchaseOrder the Many side, holding
        // customer.
        String ejbJar = "<ejb-jar version=\"2.1\"><enterprise-beans>"
            + entity("Customer", "name city",
                     query("findByCities", "java.lang.String", "SELECT OBJECT(c) FROM Customer c"
                           + " WHERE c.city IN ('Rome', 'Paris') AND c.name LIKE ?1 ORDER BY c.name DESC")
                     + query("findWithoutOrders", "", "SELECT OBJECT(c) FROM Customer c WHERE c.orders IS EMPTY")
                     + query("findByOrder", PurchaseOrder.class.getName(),
                             "SELECT OBJECT(c) FROM Customer c WHERE ?1 MEMBER OF c.orders")
                     + query("ejbSelectTotal", "java.lang.Integer",
                             "SELECT SUM(o.total) FROM Customer c, IN(c.orders) o WHERE c.id = ?1"))
            + entity("PurchaseOrder", "total",
                     query("findByTotal", "double double", "SELECT OBJECT(o) FROM PurchaseOrder o"
                           + " WHERE o.total BETWEEN ?1 AND ?2 ORDER BY o.total"))
            + entity("Line", "no qty", "").replace("java.lang.Integer</prim-key-class>", LineKey.class.getName()
                                                   + "</prim-key-class>").replace("<primkey-field>id</primkey-field>", "")
            + "</enterprise-beans><relationships><ejb-relation>"
            + "<ejb-relationship-role><multiplicity>One</multiplicity><relationship-role-source><ejb-name>Customer"
            + "</ejb-name></relationship-role-source><cmr-field><cmr-field-name>orders</cmr-field-name>"
            + "<cmr-field-type>java.util.Collection</cmr-field-type></cmr-field></ejb-relationship-role>"
            + "<ejb-relationship-role><multiplicity>Many</multiplicity><relationship-role-source><ejb-name>PurchaseOrder"
            + "</ejb-name></relationship-role-source><cmr-field><cmr-field-name>customer</cmr-field-name></cmr-field>"
            + "</ejb-relationship-role></ejb-relation></relationships></ejb-jar>";
        // The archive holds this test class and the descriptor as META-INF/ejb-jar.xml.
        File jar = domain.archive("cmptest.jar", "", new Class<?>[] {CMPDeploymentTest.class}, "META-INF/ejb-jar.xml", ejbJar);
        // The domain is started before deploying, so its services are running when the beans are
        // deployed.
        domain.start();
        domain.deploy("cmptest", jar);
        // Local homes are bound under local/ followed by the ejb-name.
        customers = (CustomerHome) new InitialContext().lookup("local/Customer");
        orders = (PurchaseOrderHome) new InitialContext().lookup("local/PurchaseOrder");
    }

    @AfterClass
    public static void shutdown() {
        if (domain != null)
            domain.shutdown();
    }

    /**
     * Maps each local object to its primary key in iteration order, so the asserted strings also
     * check the order of finder results.
     */
    private static List<Object> keys(Collection<?> objects) {
        List<Object> keys = new ArrayList<Object>();
        for (Object o : objects)
            keys.add(((EJBLocalObject) o).getPrimaryKey());
        return keys;
    }

    @Test
    public void a_createFindAndUpdate() throws Exception {
        // Customer 3 is Dan in Paris. These three rows serve the later tests too.
        customers.create(1, "Ann", "Oslo");
        customers.create(2, "Bob", "Rome");
        customers.create(3, "Dan", "Paris");
        Customer ann = customers.findByPrimaryKey(1);
        assertEquals("Ann", ann.getName());
        ann.setCity("Rome");
        // A separate JDBC connection reads the table that the container created, showing the
        // update was written there.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:cmptest", "sa", "");
        ResultSet rs = c.createStatement().executeQuery("SELECT city FROM Customer WHERE id = 1");
        rs.next();
        assertEquals("Rome", rs.getString(1));   // stored in the table the container created
        c.close();
        // After Ann moves, Ann and Bob are in Rome and Dan in Paris. "%n" matches Ann and Dan, and
        // descending name order gives Dan (3), then Ann (1).
        assertEquals("[3, 1]", keys(customers.findByCities("%n")).toString());   // IN, LIKE, ORDER BY DESC
    }

    @Test
    public void b_relationsFindersAndSelects() throws Exception {
        // Order 12, at 40.0, lies outside the findByTotal range below.
        PurchaseOrder o10 = orders.create(10, 100.0);
        PurchaseOrder o11 = orders.create(11, 250.0);
        PurchaseOrder o12 = orders.create(12, 40.0);
        Customer ann = customers.findByPrimaryKey(1);
        ann.addOrder(o10);                        // through the collection side
        ann.addOrder(o11);
        o12.setCustomer(customers.findByPrimaryKey(2));   // through the single-valued side
        assertEquals(2, ann.orderCount());
        assertEquals("Bob", o12.getCustomer().getName());
        assertEquals(350.0, ann.totalSpent(), 0.0);       // SUM in an ejbSelect method
        // The range 50 to 300 keeps 100.0 and 250.0 in ascending order, which gives [10, 11].
        assertEquals("[10, 11]", keys(orders.findByTotal(50, 300)).toString());
        // Ann holds 10 and 11 and Bob holds 12, so only Dan (3) has no orders.
        assertEquals("[3]", keys(customers.findWithoutOrders()).toString());
        assertEquals(2, customers.findByOrder(o12).getPrimaryKey());
    }

    @Test
    public void c_removeUnlinksRelations() throws Exception {
        orders.findByPrimaryKey(12).remove();
        // Removing order 12 leaves Bob without orders, so Bob and Dan are both found.
        assertEquals(2, keys(customers.findWithoutOrders()).size());
        customers.findByPrimaryKey(1).remove();
        try {
            customers.findByPrimaryKey(1);
            fail("removed entity found");
        } catch (ObjectNotFoundException expected) {
        }
        // Order 10 outlives its removed customer, and its customer side is now null.
        assertNull(orders.findByPrimaryKey(10).getCustomer());
    }

    @Test
    public void c_compoundPrimaryKey() throws Exception {
        LineHome lines = (LineHome) new InitialContext().lookup("local/Line");
        // Both lines share id 1 and differ only in no, so they are distinct keys.
        lines.create(1, "a", 5);
        lines.create(1, "b", 7);
        assertEquals(7, lines.findByPrimaryKey(new LineKey(1, "b")).getQty());
    }

    @Test
    public void d_badQueryFailsDeployment() throws Exception {
        String ejbJar = "<ejb-jar version=\"2.1\"><enterprise-beans>"
            + entity("Item", "", query("findBetween", "java.lang.Integer java.lang.Integer",
                                       "SELECT OBJECT(i) FROM Item i WHERE i.id BETWEEN ?1"))
            + "</enterprise-beans></ejb-jar>";
        try {
            // fail throws an AssertionError, which is not an Exception, so it passes the catch
            // below if deployment succeeds.
            domain.deploy("badquery", domain.archive("badquery.jar", "", new Class<?>[] {CMPDeploymentTest.class},
                                                     "META-INF/ejb-jar.xml", ejbJar));
            fail("deployed");
        } catch (Exception expected) {
            // The whole printed trace, causes included, is searched for the query text and the
            // parser's message.
            StringWriter trace = new StringWriter();
            expected.printStackTrace(new PrintWriter(trace));
            assertTrue(trace.toString(), trace.toString().contains("BETWEEN ?1': Encountered"));
        }
    }
}
