/*
 * Turns a Java class into a JDBC type code and then into a database-specific SQL column type. The
 * Java-to-JDBC codes come from one static table, with a LONGVARBINARY fallback for Serializable
 * classes. The JDBC-to-SQL names are kept per database product, loaded once from the XML config
 * into a shared static list. A product is matched when a configured name occurs in its product
 * name. A product with no match gets a generic mapper built from the driver's type info, which is
 * appended to the list for later lookups.
 */
package com.fensalor.ejb.persistence.jdbc;

import com.fensalor.server.Config;
import com.fensalor.util.IntHashtable;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

public class DBTypeMapper {

    /**
     * Null until the first getTypeMapper call loads it; only the synchronized static methods touch
     * it, directly or through lookupTypeMapper.
     */
    private static List<DBTypeMapper> dbTable = null;

    static final String CONFIG_FILE = "config/dbschemas.xml";

    public static synchronized DBTypeMapper getTypeMapper(String dbName)
        throws ScanException, IOException
    {
        // If loadSchemas throws, the field stays null and the next call tries the load again.
        if (dbTable == null) {
            dbTable = loadSchemas();
        }
        return lookupTypeMapper(dbName);
    }

    /**
     * Look up the type mapper for the specified database, or null if it has
     * not been configured.
     **/
    private static DBTypeMapper lookupTypeMapper(String dbName) {
        String lowerDbName = dbName.toLowerCase();
        for (int i = 0; i < dbTable.size(); i++) {
            DBTypeMapper dbm = dbTable.get(i);
            // The configured name must occur inside the product name, ignoring case, so a schema
            // named "xdb" matches a product called "XDB Enterprise"; the first match in list order
            // wins, so file order decides between overlapping names.
            if (lowerDbName.indexOf(dbm.getDatabaseName().toLowerCase()) != -1){
                return dbm;
            }
        }
        return null;
    }

    public static synchronized DBTypeMapper getTypeMapper(DatabaseMetaData metadata)
        throws SQLException, ScanException, IOException
    {
        if (dbTable == null) {
            dbTable = loadSchemas();
        }
        String dbName = metadata.getDatabaseProductName();
        DBTypeMapper dbm = lookupTypeMapper(dbName);
        if (dbm != null) {
            return dbm;
        }

        // No type mapping found for this database product.
        // Create an generic type mapper, and add to table for next time.

        IntHashtable<String> typeMapping = IntHashtable.make();
        // Per the JDBC contract, column 1 of getTypeInfo is the type name and column 2 its
        // java.sql.Types code, so each row maps a JDBC code to the driver's SQL name.
        ResultSet typeInfo = metadata.getTypeInfo();
        while (typeInfo.next()) {
            String sqlType = typeInfo.getString(1);
            short jdbcType = typeInfo.getShort(2);
            typeMapping.put(jdbcType, sqlType);
        }
        // Restrict VARCHAR columns to a maximum of 255 chars.
        String sqlType = typeMapping.get(Types.VARCHAR);
        // For example, a driver name "VARCHAR" is stored as "VARCHAR(255)".
        sqlType += "(255)";
        typeMapping.put(Types.VARCHAR, sqlType);

        dbm = new DBTypeMapper(dbName, typeMapping);
        // Added under the product name, so later lookups for it through either overload return
        // this mapper instead of reading the metadata again.
        dbTable.add(dbm);

        return dbm;
    }

    private static List<DBTypeMapper> loadSchemas()
        throws ScanException, IOException
    {
        List<DBTypeMapper> schemas = Utils.newList();

        // Expected layout: a dbschemas root holding schema elements with a name attribute, each
        // holding type-mapping elements with java-type and sql-type attributes.
        File file = Config.getFile(CONFIG_FILE);
        InputSource is = new InputSource(file.toURL().toString());
        XmlReader in = XmlReader.open(is);
        try {
            in.takeStart("dbschemas");

            while (in.atStart("schema")) {
                in.takeStart();
                String dbName = in.takeAttribute("name");
                IntHashtable<String> typeMapping = IntHashtable.make();
                while (in.atStart("type-mapping")) {
                    in.takeStart();
                    String javaTypeName = in.takeAttribute("java-type");
                    String sqlTypeName = in.takeAttribute("sql-type");
                    // A java-type not known to getJDBCTypeForJavaType aborts the whole load with a
                    // ScanException.
                    int jdbcType = getJDBCTypeForJavaType(javaTypeName);
                    typeMapping.put(jdbcType, sqlTypeName);
                    in.takeEnd();
                }
                DBTypeMapper dbm = new DBTypeMapper(dbName, typeMapping);
                schemas.add(dbm);
                in.takeEnd();
            }
            in.takeEnd("dbschemas");
        } finally {
            // Closed in finally, so the reader is released on parse errors too.
            in.close();
        }
        return schemas;
    }

    /**
     * Names must match exactly as spelled, so "String" alone is rejected; the codes chosen here
     * are the keys getSQLTypeFor later looks up, so they have to agree with jdbcTypeTable.
     */
    private static int getJDBCTypeForJavaType(String javaTypeName)
        throws ScanException
    {
        if (javaTypeName.equals("boolean")) return Types.BIT;
        if (javaTypeName.equals("byte")) return Types.TINYINT;
        if (javaTypeName.equals("char")) return Types.CHAR;
        if (javaTypeName.equals("short")) return Types.SMALLINT;
        if (javaTypeName.equals("int")) return Types.INTEGER;
        if (javaTypeName.equals("long")) return Types.BIGINT;
        if (javaTypeName.equals("float")) return Types.REAL;
        if (javaTypeName.equals("double")) return Types.DOUBLE;
        if (javaTypeName.equals("byte[]")) return Types.VARBINARY;
        if (javaTypeName.equals("java.lang.String")) return Types.VARCHAR;
        if (javaTypeName.equals("java.math.BigDecimal")) return Types.NUMERIC;
        if (javaTypeName.equals("java.sql.Date")) return Types.DATE;
        if (javaTypeName.equals("java.sql.Time")) return Types.TIME;
        if (javaTypeName.equals("java.sql.Timestamp")) return Types.TIMESTAMP;
        if (javaTypeName.equals("java.io.Serializable"))return Types.LONGVARBINARY;

        throw new ScanException("unknown java-type: " + javaTypeName);
    }

    /**
     * Each wrapper and its primitive share a code, so a field declared either way resolves the
     * same; java.util.Date and java.sql.Date both map to DATE.
     */
    private static Map<Class, Integer> jdbcTypeTable = Utils.newMap();

    static {
        jdbcTypeTable.put(Boolean.class,    new Integer(Types.BIT));
        jdbcTypeTable.put(boolean.class,    new Integer(Types.BIT));
        jdbcTypeTable.put(Byte.class,       new Integer(Types.TINYINT));
        jdbcTypeTable.put(byte.class,       new Integer(Types.TINYINT));
        jdbcTypeTable.put(Character.class,  new Integer(Types.CHAR));
        jdbcTypeTable.put(char.class,       new Integer(Types.CHAR));
        jdbcTypeTable.put(Short.class,      new Integer(Types.SMALLINT));
        jdbcTypeTable.put(short.class,      new Integer(Types.SMALLINT));
        jdbcTypeTable.put(Integer.class,    new Integer(Types.INTEGER));
        jdbcTypeTable.put(int.class,        new Integer(Types.INTEGER));
        jdbcTypeTable.put(Long.class,       new Integer(Types.BIGINT));
        jdbcTypeTable.put(long.class,       new Integer(Types.BIGINT));
        jdbcTypeTable.put(Float.class,      new Integer(Types.REAL));
        jdbcTypeTable.put(float.class,      new Integer(Types.REAL));
        jdbcTypeTable.put(Double.class,     new Integer(Types.DOUBLE));
        jdbcTypeTable.put(double.class,     new Integer(Types.DOUBLE));
        jdbcTypeTable.put(String.class,     new Integer(Types.VARCHAR));
        jdbcTypeTable.put(byte[].class,     new Integer(Types.VARBINARY));
        jdbcTypeTable.put(BigDecimal.class, new Integer(Types.NUMERIC));
        jdbcTypeTable.put(Date.class,       new Integer(Types.DATE));
        jdbcTypeTable.put(java.sql.Date.class, new Integer(Types.DATE));
        jdbcTypeTable.put(Time.class,       new Integer(Types.TIME));
        jdbcTypeTable.put(Timestamp.class,  new Integer(Types.TIMESTAMP));
    }

    private String dbName;
    private IntHashtable<String> sqlTypeTable;

    private DBTypeMapper(String dbName, IntHashtable<String> typeMapping) {
        this.dbName       = dbName;
        this.sqlTypeTable = typeMapping;
    }

    public String getDatabaseName() {
        return dbName;
    }

    /**
     * Lookup is by exact class, with no superclass walk; only classes missing from the table fall
     * through to the Serializable test, so String hits VARCHAR directly, a user Serializable class
     * gets LONGVARBINARY, and Object throws.
     */
    public int getJDBCTypeFor(Class javaClass) throws SQLException {
        Integer type = jdbcTypeTable.get(javaClass);
        if (type != null)
            return type.intValue();

        if (Serializable.class.isAssignableFrom(javaClass))
            return Types.LONGVARBINARY;

        throw new SQLException("No JDBC type found for " + javaClass);
    }

    public String getSQLTypeFor(Class javaClass) throws SQLException {
        int jdbcType = getJDBCTypeFor(javaClass);
        // Resolution takes two steps: int resolves to INTEGER, then to whatever SQL name this
        // database's schema gave INTEGER; a code the schema never listed throws.
        String sqlType = sqlTypeTable.get(jdbcType);
        if (sqlType != null)
            return sqlType;

        throw new SQLException("No SQL type found for " + javaClass);
    }
}
