/*
 * The setUp method builds an ejb-jar.xml string from the entity and relation helpers and reads it
 * into an EJBModule. It then fills that module's abstract schemas and creates matching H2 tables
 * with sample rows. Each test passes an EJB QL string through parse, which runs QueryParser and
 * returns the filled Query. The test then checks the generated SQL and parameter descriptors and
 * runs the SQL through run. The static module and connection are shared by every test, so setUp
 * must run before any of them.
 */
package com.fensalor.ejb.ejbql;

import static org.junit.Assert.*;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.xml.reader.XmlReader;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * EJB QL to SQL over a customer 1-n order 1-n line item module read from its ejb-jar.xml; the
 * SQL is run on an in-memory H2 database with the tables the mapping names.
 */
public class QueryParserTest
{
    /**
     * The descriptor names these nested types by binary name, such as QueryParserTest$Customer,
     * with Home and Bean suffixes. Their abstract accessors give the CMP fields and the
     * relationship fields that the descriptor lists.
     */
    public interface Customer extends EJBLocalObject {}
    public interface CustomerHome extends EJBLocalHome {}
    public static abstract class CustomerBean implements EntityBean {
	public abstract Integer getId();
	public abstract void setId(Integer id);
	public abstract String getName();
	public abstract void setName(String name);
	public abstract String getCity();
	public abstract void setCity(String city);
	public abstract Collection getOrders();
	public abstract void setOrders(Collection orders);
    }
    public interface PurchaseOrder extends EJBLocalObject {}
    public interface PurchaseOrderHome extends EJBLocalHome {}
    public static abstract class PurchaseOrderBean implements EntityBean {
	public abstract Integer getId();
	public abstract void setId(Integer id);
	public abstract String getStatus();
	public abstract void setStatus(String status);
	public abstract double getTotal();
	public abstract void setTotal(double total);
	public abstract Customer getCustomer();
	public abstract void setCustomer(Customer customer);
	public abstract Collection getLineItems();
	public abstract void setLineItems(Collection items);
    }
    public interface LineItem extends EJBLocalObject {}
    public interface LineItemHome extends EJBLocalHome {}
    public static abstract class LineItemBean implements EntityBean {
	public abstract Integer getId();
	public abstract void setId(Integer id);
	public abstract double getPrice();
	public abstract void setPrice(double price);
	public abstract PurchaseOrder getOrder();
	public abstract void setOrder(PurchaseOrder order);
    }

    /**
     * Set once in setUp and read by parse, run and every test; tearDown closes conn.
     */
    private static EJBModule module;
    private static Connection conn;

    /**
     * Builds one container-managed 2.x entity whose ejb-name and abstract schema name are both
     * name, which is also the H2 table name used below. For example, entity("LineItem", "price")
     * gives CMP fields id and price and the classes QueryParserTest$LineItemHome,
     * QueryParserTest$LineItem and QueryParserTest$LineItemBean.
     */
    private static String entity(String name, String fields)
    {
	String prefix = QueryParserTest.class.getName() + "$" + name;
	StringBuilder sb = new StringBuilder("<entity><ejb-name>" + name + "</ejb-name>"
	    + "<local-home>" + prefix + "Home</local-home><local>" + prefix + "</local>"
	    + "<ejb-class>" + prefix + "Bean</ejb-class><persistence-type>Container</persistence-type>"
	    + "<prim-key-class>java.lang.Integer</prim-key-class><reentrant>false</reentrant>"
	    + "<cmp-version>2.x</cmp-version><abstract-schema-name>" + name + "</abstract-schema-name>");
	// "id" is prepended so every entity has the id field that primkey-field names. The fields must
	// be separated by single spaces: split drops a trailing empty token, but two adjacent spaces
	// would add an empty field name.
	for (String f : ("id " + fields).split(" "))
	    sb.append("<cmp-field><field-name>" + f + "</field-name></cmp-field>");
	return sb.append("<primkey-field>id</primkey-field></entity>").toString();
    }

    /**
     * Builds a one-to-many relation: the One side gets a Collection field named manyField, and the
     * Many side a single-valued field named oneField. For example, relation("Customer",
     * "PurchaseOrder", "orders", "customer") yields Customer.orders and PurchaseOrder.customer.
     */
    private static String relation(String one, String many, String manyField, String oneField)
    {
	return "<ejb-relation><ejb-relationship-role><multiplicity>One</multiplicity>"
	    + "<relationship-role-source><ejb-name>" + one + "</ejb-name></relationship-role-source>"
	    + "<cmr-field><cmr-field-name>" + manyField + "</cmr-field-name>"
	    + "<cmr-field-type>java.util.Collection</cmr-field-type></cmr-field></ejb-relationship-role>"
	    + "<ejb-relationship-role><multiplicity>Many</multiplicity>"
	    + "<relationship-role-source><ejb-name>" + many + "</ejb-name></relationship-role-source>"
	    + "<cmr-field><cmr-field-name>" + oneField + "</cmr-field-name></cmr-field>"
	    + "</ejb-relationship-role></ejb-relation>";
    }

    @BeforeClass
    public static void setUp()
	throws Exception
    {
	String xml = "<ejb-jar version='2.1'><enterprise-beans>"
	    + entity("Customer", "name city") + entity("PurchaseOrder", "status total")
	    + entity("LineItem", "price") + "</enterprise-beans><relationships>"
	    + relation("Customer", "PurchaseOrder", "orders", "customer")
	    + relation("PurchaseOrder", "LineItem", "lineItems", "order")
	    + "</relationships></ejb-jar>";
	// The beans and relations must be read before populateAbstractSchemas. This class's loader is
	// passed because it can load the nested types named in the XML.
	module = new EJBModule();
	XmlReader in = XmlReader.open(new InputSource(new StringReader(xml)));
	module.readXml(in);
	in.close();
	module.populateAbstractSchemas(null, QueryParserTest.class.getClassLoader());

	// An in-memory H2 database that lives while conn stays open.
	conn = DriverManager.getConnection("jdbc:h2:mem:ejbql");
	Statement stmt = conn.createStatement();
	stmt.execute("CREATE TABLE Customer (id INT PRIMARY KEY, name VARCHAR(20), city VARCHAR(20))");
	// The foreign key columns are named fkey_<field>_id after the Many-side field. That is what
	// the generated joins use, as in t1.id=t0.fkey_customer_id.
	stmt.execute("CREATE TABLE PurchaseOrder (id INT PRIMARY KEY, status VARCHAR(10),"
		     + " total DOUBLE, fkey_customer_id INT)");
	stmt.execute("CREATE TABLE LineItem (id INT PRIMARY KEY, price DOUBLE, fkey_order_id INT)");
	// Customer 3's name A_x holds a literal underscore for the LIKE ESCAPE case.
	stmt.execute("INSERT INTO Customer VALUES (1, 'Ann', 'Oslo'), (2, 'Bob', 'Oslo'),"
		     + " (3, 'A_x', 'Bergen')");
	// Orders 10 and 11 belong to customer 1, order 12 to customer 2 and order 13 to customer 3.
	stmt.execute("INSERT INTO PurchaseOrder VALUES (10, 'OPEN', 100, 1), (11, 'HELD', 250, 1),"
		     + " (12, 'CLOSED', 40, 2), (13, 'OPEN', 500, 3)");
	// Items 100 and 101 (30 + 70) belong to order 10 and item 102 to order 12, so orders 11 and 13
	// have no line items.
	stmt.execute("INSERT INTO LineItem VALUES (100, 30, 10), (101, 70, 10), (102, 40, 12)");
	stmt.close();
    }

    @AfterClass
    public static void tearDown()
	throws Exception
    {
	conn.close();
    }

    /**
     * Fills in the fields the parser reads, namely the finder name, parameter types and return
     * type. The parser then writes sql, parameters, schema and resultType back into the same
     * Query.
     */
    private static Query parse(String bean, String method, Class returnType, String ejbql,
			       Class... paramTypes)
	throws ParseException
    {
	Query query = new Query();
	query.queryMethodName = method;
	query.queryParameterTypes = paramTypes;
	query.queryReturnType = returnType;
	query.ejbql = ejbql;
	new QueryParser((EntityBeanModel)module.getEjb(bean), query).parse();
	return query;
    }

    /** Runs the query the way the persistence manager binds its parameters; first column. */
    private static List<Object> run(Query query, Object... args)
	throws Exception
    {
	PreparedStatement stmt = conn.prepareStatement(query.sql);
	// Binds one JDBC placeholder per descriptor, in order. A literal value comes from paramData,
	// and a method argument comes from args at paramIndex, which is zero-based, so ?2 reads
	// args[1]. An entity argument is replaced by its primary key.
	for (int i = 0; i < query.parameters.length; i++) {
	    QueryParameter p = query.parameters[i];
	    Object value = (p.flag == QueryParameter.IS_LITERAL_VALUE) ? p.paramData
		: args[p.paramIndex];
	    if (p.flag == QueryParameter.IS_ENTITY_PARAM)
		value = ((EJBLocalObject)value).getPrimaryKey();
	    stmt.setObject(i + 1, value);
	}
	List<Object> rows = new ArrayList<Object>();
	ResultSet rs = stmt.executeQuery();
	// Only the first column is collected, which is the id for OBJECT selects and the value for
	// aggregates.
	while (rs.next())
	    rows.add(rs.getObject(1));
	stmt.close();
	return rows;
    }

    @Test
    public void whereWithInputParameterAndOrderBy()
	throws Exception
    {
	Query q = parse("Customer", "findByCity", Collection.class,
			"select object(c) from Customer as c where c.city = ?1 order by c.name desc",
			String.class);
	assertEquals("SELECT t0.id FROM Customer t0 WHERE t0.city = ? ORDER BY t0.name DESC", q.sql);
	assertEquals(QueryParameter.IS_METHOD_PARAM, q.parameters[0].flag);
	assertSame(module.getEjb("Customer"), q.schema.model);
	// The Oslo customers are 1 (Ann) and 2 (Bob); sorting by name descending puts Bob first,
	// giving [2, 1].
	assertEquals("[2, 1]", run(q, "Oslo").toString());
    }

    @Test
    public void inBetweenAndLikeWithEscape()
	throws Exception
    {
	Query q = parse("PurchaseOrder", "findSome", Collection.class,
			"SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.status IN ('OPEN', 'HELD')"
			+ " AND o.total NOT BETWEEN ?1 AND ?2 ORDER BY o.id",
			double.class, double.class);
	// The IN literals become parameters 0 and 1, so ?1 and ?2 are parameters 2 and 3, with
	// paramIndex 0 and 1.
	assertEquals("SELECT t0.id FROM PurchaseOrder t0 WHERE (t0.status IN (?,?)"
		     + " AND t0.total NOT BETWEEN ? AND ?) ORDER BY t0.id", q.sql);
	assertEquals("OPEN", q.parameters[0].paramData);
	assertEquals(1, q.parameters[3].paramIndex);
	// OPEN or HELD selects orders 10, 11 and 13, with totals 100, 250 and 500; NOT BETWEEN 200 and
	// 300 drops 11.
	assertEquals("[10, 13]", run(q, 200.0, 300.0).toString());

	// The Java text 'A\\_%' is A\_% in EJB QL. With backslash as the escape character the
	// underscore is literal, so only A_x matches, not Ann. The pattern and the escape are both
	// bound as parameters.
	q = parse("Customer", "findLike", Collection.class,
		  "SELECT OBJECT(c) FROM Customer c WHERE c.name LIKE 'A\\_%' ESCAPE '\\'");
	assertEquals("SELECT t0.id FROM Customer t0 WHERE t0.name LIKE ? ESCAPE ?", q.sql);
	assertEquals("[3]", run(q).toString());
    }

    @Test
    public void pathNavigationJoinsTheRelatedTable()
	throws Exception
    {
	Query q = parse("PurchaseOrder", "findByCustomerCity", Collection.class,
			"SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer.city = ?1 ORDER BY o.id",
			String.class);
	// Navigating o.customer adds Customer t1 and its join condition ahead of the user's condition,
	// which stays in parentheses. The Oslo customers 1 and 2 own orders 10, 11 and 12.
	assertEquals("SELECT t0.id FROM PurchaseOrder t0, Customer t1"
		     + " WHERE t1.id=t0.fkey_customer_id AND (t1.city = ?) ORDER BY t0.id", q.sql);
	assertEquals("[10, 11, 12]", run(q, "Oslo").toString());
    }

    @Test
    public void memberOfAndIsEmptyUseSubqueries()
	throws Exception
    {
	Query q = parse("PurchaseOrder", "findEmpty", Collection.class,
			"SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.lineItems IS EMPTY ORDER BY o.id");
	// IS EMPTY becomes a correlated NOT EXISTS over the Many-side table; orders 11 and 13 have no
	// items.
	assertEquals("SELECT t0.id FROM PurchaseOrder t0 WHERE NOT EXISTS (SELECT 1 FROM LineItem t1"
		     + " WHERE t0.id=t1.fkey_order_id) ORDER BY t0.id", q.sql);
	assertEquals("[11, 13]", run(q).toString());

	// MEMBER OF uses an EXISTS subquery whose key test is bound to the entity argument's primary
	// key. Order 12 belongs to customer 2.
	q = parse("Customer", "findByOrder", Customer.class,
		  "SELECT OBJECT(c) FROM Customer c WHERE ?1 MEMBER OF c.orders",
		  PurchaseOrder.class);
	assertEquals("SELECT t0.id FROM Customer t0 WHERE EXISTS (SELECT 1 FROM PurchaseOrder t1"
		     + " WHERE t0.id=t1.fkey_customer_id AND t1.id = ?)", q.sql);
	assertEquals(QueryParameter.IS_ENTITY_PARAM, q.parameters[0].flag);
	assertEquals("[2]", run(q, order(12)).toString());
    }

    @Test
    public void aggregatesOverACollectionMember()
	throws Exception
    {
	Query q = parse("PurchaseOrder", "ejbSelectItemTotal", double.class,
			"SELECT SUM(l.price) FROM PurchaseOrder o, IN(o.lineItems) AS l"
			+ " WHERE o.customer = ?1", Customer.class);
	// Customer 1 owns orders 10 and 11. Only order 10 has items, at 30 + 70, so SUM gives 100.0.
	assertEquals("SELECT SUM(t1.price) FROM PurchaseOrder t0, LineItem t1, Customer t2"
		     + " WHERE t0.id=t1.fkey_order_id AND t2.id=t0.fkey_customer_id"
		     + " AND (t2.id = ?)", q.sql);
	assertEquals(double.class, q.resultType);
	assertEquals(100.0, ((Number)run(q, customer(1)).get(0)).doubleValue(), 0.0);

	// Orders with a customer and a total above 50 are 10, 11 and 13; order 12, at 40, is excluded,
	// so the count is 3.
	q = parse("PurchaseOrder", "ejbSelectCount", long.class,
		  "SELECT COUNT(o) FROM PurchaseOrder o WHERE o.customer IS NOT NULL AND o.total > 50");
	assertEquals("[3]", run(q).toString());
    }

    @Test
    public void functionsArithmeticAndSelectedRelationPaths()
	throws Exception
    {
	Query q = parse("Customer", "findSome", Collection.class,
			"SELECT OBJECT(c) FROM Customer c WHERE LENGTH(c.name) = 3"
			+ " AND NOT (c.city = 'Oslo') OR MOD(c.id, 2) = 0");
	// AND binds tighter than OR, so the SQL groups the condition as (A AND NOT B) OR C. String
	// literals become parameters while numeric literals stay inline, and functions use JDBC {fn}
	// escapes.
	assertEquals("SELECT t0.id FROM Customer t0 WHERE (({fn LENGTH(t0.name)} = 3"
		     + " AND NOT (t0.city = ?)) OR {fn MOD(t0.id,2)} = 0)", q.sql);
	// All three names have length 3; only customer 3 is outside Oslo, and MOD picks the even id 2.
	assertEquals("[2, 3]", run(q).toString());

	q = parse("PurchaseOrder", "ejbSelectBuyers", Collection.class,
		  "SELECT DISTINCT o.customer FROM PurchaseOrder o WHERE o.total * 2 > ?1", double.class);
	// Selecting the path o.customer joins Customer and returns its id, so the query's schema
	// becomes Customer.
	assertEquals("SELECT DISTINCT t1.id FROM PurchaseOrder t0, Customer t1"
		     + " WHERE t1.id=t0.fkey_customer_id AND ((t0.total * 2) > ?)", q.sql);
	assertSame(module.getEjb("Customer"), q.schema.model);
	// total * 2 > 400 keeps orders 11 and 13, owned by customers 1 and 3. There is no ORDER BY, so
	// a TreeSet sorts the ids before comparing.
	assertEquals("[1, 3]", new TreeSet<Object>(run(q, 400.0)).toString());
    }

    @Test
    public void badQueriesFailWithTheParserMessage()
    {
	try {
	    // "SELECT OBJECT(c) " takes 17 characters, so the misspelled FORM starts at column 18.
	    parse("Customer", "findAll", Collection.class, "SELECT OBJECT(c) FORM Customer c");
	    fail();
	} catch (ParseException ex) {
	    assertTrue(ex.getMessage(), ex.getMessage().contains("FORM") &&
		       ex.getMessage().contains("at line 1, column 18"));
	}
	try {
	    // The unclosed string literal fails in the tokenizer, which gives a lexical error rather
	    // than a parse error.
	    parse("Customer", "findAll", Collection.class,
		  "SELECT OBJECT(c) FROM Customer c WHERE c.name = 'x");
	    fail();
	} catch (ParseException ex) {
	    assertTrue(ex.getMessage(), ex.getMessage().startsWith("Lexical error at line 1"));
	}
	try {
	    parse("Customer", "findAll", Collection.class,
		  "SELECT OBJECT(c) FROM Customer c WHERE c.nme = 'x'");
	    fail();
	} catch (ParseException ex) {
	    assertEquals("Field 'nme' not found in abstract schema 'Customer'", ex.getMessage());
	}
	try {
	    parse("Customer", "findAll", Collection.class,
		  "SELECT OBJECT(c) FROM Customer c WHERE c.name > 5");
	    fail();
	} catch (ParseException ex) {
	    assertEquals("Incompatible operands for comparison operator '>'", ex.getMessage());
	}
    }

    /**
     * Both build a Ref that holds only the primary key, which run binds for entity parameters.
     */
    private static EJBLocalObject customer(int id)
    {
	return new Ref(id);
    }

    private static EJBLocalObject order(int id)
    {
	return new Ref(id);
    }

    /** An entity reference that only knows its primary key. */
    private static class Ref implements EJBLocalObject
    {
	private final Integer key;

	Ref(int key)
	{
	    this.key = key;
	}

	public EJBLocalHome getEJBLocalHome() { return null; }
	public Object getPrimaryKey() { return key; }
	public void remove() {}
	/**
	 * Identity is judged by primary key alone.
	 */
	public boolean isIdentical(EJBLocalObject obj) { return obj.getPrimaryKey().equals(key); }
    }
}
