package com.fensalor.ejb.persistence.jdbc;

import com.fensalor.deploy.runtime.EJBQuery;
import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.deploy.runtime.FinderConfig;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.ejbql.ParseException;
import com.fensalor.ejb.ejbql.Query;
import com.fensalor.ejb.ejbql.QueryParameter;
import com.fensalor.ejb.ejbql.QueryParser;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.BaseKey;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.EntityWrapper;
import com.fensalor.ejb.persistence.ForeignKey;
import com.fensalor.ejb.persistence.PersistenceManagerSupport;
import com.fensalor.ejb.portable.ObjectCollection;
import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

final class JDBCPersistenceManager extends PersistenceManagerSupport {

  /**
   * The logger.
   */
  private static Logger log =
    Logger.getLogger("ejb.cmp.jdbc");

  /**
   * Indicates whether debug logging is turned on or off.
   */
  private static final boolean debug = log.isLoggable(Level2.DEBUG);

  /**
   * The parent persistence manager factory.
   */
  protected JDBCPersistenceManagerFactory pmf;

  /**
   * All persisted fields of the entity bean.
   */
  protected CMPField[] flatCmpFields;

  /**
   * All persisted fields of the entity bean, excluding primary key
   * fields (if the primary key is represented by a single field,
   * then that field is included).
   */
  protected CMPField[] flatCmpNoPkFields;

  /**
   * The foreign key fields.
   */
  protected CMPField[] fkeyFields;

  /**
   * The primary table name.
   */
  private String tableName;

  /**
   * The where clause, for example "WHERE id = ?".
   */
  private String whereClause;

  /**
   * The exists query.
   */
  private String existsQuery;

  /**
   * The create query.
   */
  private String ejbCreateQuery;

  /**
   * The load query, for example, "SELECT arg FROM table WHERE id = ?".
   */
  private String ejbLoadQuery;

  /**
   * The store query, for example, "UPDATE table SET arg = ? WHERE id = ?".
   */
  private String ejbStoreQuery;

  /**
   * The remove query, for example, "DELETE FROM table WHERE id = ?".
   */
  private String ejbRemoveQuery;

  /**
   * The FOR UPDATE clause, default false.
   */
  private boolean loadForUpdate;

  /**
   * The finder query table.
   */
  private Map<Method, Query> queryTable = Utils.newMap();

  /**
   * Constructor.
   * 
   * @param   pmf The parent JDBC PersistenceManagerFactory.
   */
  JDBCPersistenceManager(JDBCPersistenceManagerFactory pmf) {
    this.pmf = pmf;
  }

  /**
   * Initializes the persistence manager.
   * 
   * @throws  Exception if the initialization fails.
   */
  @Override
  public void init(EntityContainer container) throws Exception {
    super.init(container);
    AbstractSchema schema = model.getAbstractSchema();

    // The normalized name is also written back to the schema so that other beans' foreign key
    // lookups use the same table name.
    schema.tableName = tableName = pmf.normalizeTableName(schema.getTableName());

    flatCmpFields = CMPField.getFlatFields(cmpFields);
    flatCmpNoPkFields = CMPField.getFlatFields(cmpNoPkFields);

    // Key fields are mapped on their own because a compound key's fields are only partly covered
    // by flatCmpFields.
    mapFieldsToJDBC(pkey.keyFields);

    // Map persisted fields to SQL fields. Note that we have to map
    // all fields including the primary key fields and foreign key
    // fields which are not in this list.

    mapFieldsToJDBC(flatCmpFields);

    // Build the foreign key field list. The returned fkeyFields
    // is a compressed array of fields which are not in flatCmpNoPkFields.

    fkeyFields = buildForeignKeyFields(cmrFields);

    // Check the value of load-for-update property.

    String s = model.getProperty("load-for-update");
    // Must be set before buildEjbLoadQuery, which appends FOR UPDATE based on it.
    if (s != null && s.equalsIgnoreCase("true"))
      loadForUpdate = true;

    // Construct all persistence SQL queries.

    whereClause = buildWhereClause();
    existsQuery = buildExistsQuery();
    ejbCreateQuery = buildEjbCreateQuery();
    ejbLoadQuery = buildEjbLoadQuery();
    ejbStoreQuery = buildEjbStoreQuery();
    ejbRemoveQuery = buildEjbRemoveQuery();

    if (debug) {
    	StringBuffer msg = new StringBuffer();
      msg.append("SQL queries generated for CMP entity bean '" + model.getName() + "':\n");
      msg.append("exists: " + existsQuery + "\n");
      msg.append("ejbCreate: " + ejbCreateQuery + "\n");
      msg.append("ejbLoad: " + ejbLoadQuery + "\n");
      msg.append("ejbStore: " + ejbStoreQuery + "\n");
      msg.append("ejbRemove: " + ejbRemoveQuery + "\n");
      log.debug(msg.toString());
    }

    if (isCMP20) {

      // Load query methods.

      EJBQuery[] queries = model.getQueries();

      if (model.isRemote())
        registerQueryMethods(queries, container.getHomeInterfaceClass(), "find", 1);

      if (model.isLocal())
        registerQueryMethods(queries, container.getLocalHomeInterfaceClass(), "find", 3);

      registerQueryMethods(queries, container.getEJBClass(), "ejbSelect", 0);
    }
    else {

      // Load finder methods.

      FinderConfig[] finders = model.getFinders();

      if (model.isRemote())
        buildFinderQueries(finders, container.getHomeInterfaceClass(), 1);

      if (model.isLocal())
        buildFinderQueries(finders, container.getLocalHomeInterfaceClass(), 3);
    }

    // A failed CREATE TABLE, such as one for a table that already exists, is swallowed and only
    // logged at debug level.
    if (schema.autoCreateTable) {
      try {
        createTable();
      }
      catch (SQLException ex) {
        if (debug)
          log.debug("Create table failed: " + ex);
      }
    }
  }

  /**
   * Builds foreign key field array from the array of CMR fields.
   * 
   * @param   cmrFields All CMR fields.
   * @return  Compressed foreign key field array.
   */
  private CMPField[] buildForeignKeyFields(CMRField[] cmrFields) throws SQLException {

    // Build the foreign key field list. The returned fkeyFields
    // is an array of fields which are not in flatCmpNoPkFields.

    for (CMRField cmrField : cmrFields) {
    	// Foreign key fields are mapped for every CMR field, overlapped or not, so their columns
    	// and JDBC types are set wherever they are used.
    	if (cmrField.fkey != null)
    		mapFieldsToJDBC(cmrField.fkey.cmpFields);
    }

    int fkeyCount = 0;
    for (CMRField cmrField : cmrFields) {
      // Counting and filling walk the same filter twice so the array is exactly sized; skipped are
      // absent or overlapped keys and fields that overlap another column.
      if (cmrField.fkey == null || cmrField.fkey.overlapped)
        continue;
      for (CMPField fkeyField : cmrField.fkey.cmpFields) {
        if (fkeyField.overlap == null)
          fkeyCount++;
      }
    }

    CMPField[] result = new CMPField[fkeyCount];

    int ind = 0;
    for (CMRField cmrField : cmrFields) {
      if (cmrField.fkey == null || cmrField.fkey.overlapped)
        continue;
      for (CMPField fkeyField : cmrField.fkey.cmpFields) {
        if (fkeyField.overlap == null)
          result[ind++] = fkeyField;
      }
    }

    return result;
  }

  /**
   * Map the CMP field to JDBC types.
   * 
   * @param   fields An array of CMP field.
   */
  private void mapFieldsToJDBC(CMPField[] fields) throws SQLException {
    for (CMPField field : fields) {
      field.column = pmf.normalizeColumnName(field.getColumnName());
      field.jdbcType = pmf.getJDBCTypeFor(field.type);
    }
  }

  /**
   * Builds the where clause, for example: "WHERE id = ?".
   * 
   * @return  The default where clause.
   */
  private String buildWhereClause() {
    String result = " WHERE ";

    for (int i = 0; i < pkey.keyFields.length; i++) {
      if (i > 0)
        result += " AND ";
      result += pkey.keyFields[i].column + " = ?";
    }

    return result;
  }

  /**
   * Builds the exists query.
   * 
   * @return  The exists query.
   */
  private String buildExistsQuery() {
    // Selecting only the first key column is enough because only the presence of a row is tested.
    return "SELECT " + pkey.keyFields[0].column + " FROM " + tableName + whereClause;
  }

  /**
   * Builds the create query.
   * 
   * @return  The create query.
   */
  private String buildEjbCreateQuery() {
    String result = "INSERT INTO " + tableName + " (";

    for (int i = 0; i < flatCmpFields.length; i++) {
      if (i > 0)
        result += ", ";
      result += flatCmpFields[i].column;
    }

    for (int i = 0; i < fkeyFields.length; i++)
      result += ", " + fkeyFields[i].column;

    result += ") VALUES (";

    for (int i = 0; i < flatCmpFields.length; i++) {
      if (i > 0)
        result += ", ";
      result += "?";
    }

    for (int i = 0; i < fkeyFields.length; i++)
      result += ", ?";

    result += ")";

    return result;
  }

  /**
   * Builds the load query.
   * 
   * @return  The load query.
   */
  private String buildEjbLoadQuery() {
    // With nothing beyond the key to read, no load query is built; forceLoadEJBState then falls
    // back to an existence check.
    if (flatCmpNoPkFields.length == 0 && fkeyFields.length == 0)
      return null;
    String result = "SELECT ";

    for (int i = 0; i < flatCmpNoPkFields.length; i++) {
      if (i > 0)
        result += ", ";
      result += flatCmpNoPkFields[i].column;
    }

    for (int i = 0; i < fkeyFields.length; i++) {
      if (i > 0 || flatCmpNoPkFields.length > 0)
        result += ", ";
      result += fkeyFields[i].column;
    }

    result += " FROM " + tableName + whereClause;

    if (loadForUpdate)
      result += " FOR UPDATE";

    return result;
  }

  /**
   * Builds the store query.
   * 
   * @return  The store query.
   */
  private String buildEjbStoreQuery() {
    // A null store query makes storeEJBState return without touching the database.
    if (flatCmpNoPkFields.length == 0 && fkeyFields.length == 0)
      return null;

    String result = "UPDATE " + tableName +" SET ";

    for (int i = 0; i < flatCmpNoPkFields.length; i++) {
      if (i > 0)
        result += ", ";
      result += flatCmpNoPkFields[i].column + " = ?";
    }

    for (int i = 0; i < fkeyFields.length; i++) {
      if (i > 0 || flatCmpNoPkFields.length > 0)
        result += ", ";
      result += fkeyFields[i].column + " = ?";
    }

    result += whereClause;
    return result;
  }

  /**
   * Builds the remove query.
   * 
   * @return  The remove query. 
   */
  private String buildEjbRemoveQuery() {
    return "DELETE FROM " + tableName + whereClause;
  }

  /**
   * Builds the create table query.
   * 
   * @return  The create table query.
   */
  private String buildCreateTableQuery() throws SQLException {
    String query = "CREATE TABLE " + tableName + " (";

    for (int i = 0; i < flatCmpFields.length; i++) {
      if (i > 0)
        query += ", ";

      Class typeClass = flatCmpFields[i].type;
      String typeName = pmf.getSQLTypeFor(typeClass);

      // Either a non-overlapped or a primary key field.

      query += flatCmpFields[i].column + " " + typeName;

      // Key columns and primitive top-level fields are NOT NULL since they cannot hold SQL NULL;
      // primitive fields nested under a parent stay nullable.
      if (isPkField(flatCmpFields[i])
            || (typeClass.isPrimitive() && flatCmpFields[i].parent == null))
        query += " NOT NULL";
    }

    for (int i = 0; i < fkeyFields.length; i++) {
      Class typeClass = fkeyFields[i].type;

      // A foreign key field should not be primitive type.

      assert !typeClass.isPrimitive();

      String typeName = pmf.getSQLTypeFor(typeClass);
      query += ", " + fkeyFields[i].column + " " + typeName;
    }

    // Strips the first and last character of the already normalized table name before prefixing
    // "PK_", so for a quoted name like "\"ORDERS\"" the constraint becomes PK_ORDERS and is
    // normalized again; an unquoted name loses real characters, e.g. ORDERS gives PK_RDER.
    String constraintName = "PK_" + tableName.substring(1, tableName.length() - 1);

    query += ", CONSTRAINT " + pmf.normalizeTableName(constraintName)
             + " PRIMARY KEY (";

    for (int i = 0; i < pkey.keyFields.length; i++) {
      if (i > 0)
        query += ", ";
      query += pkey.keyFields[i].column;
    }

    query += "))";
    return query;
  }

  /**
   * Creates a database table.
   * 
   * @throws  SQLException if a database exception occur.
   */
  private void createTable() throws SQLException {
    String query = buildCreateTableQuery();
    if (debug)
      log.debug("Create table query: " + query);

    Connection conn = null;
    Statement stmt = null;

    try {
      conn = pmf.getConnection();
      stmt = conn.createStatement();
      stmt.executeUpdate(query);
    }
    finally {
      pmf.closeResources(conn, stmt, null);
    }
  }

  /**
   * Registers all query methods defined in the EJB class. A query
   * method corresponds to a finder method or a select method. All query
   * methods must begin with the prefix of "find" or "ejbSelect".
   * 
   * @param   queries An array of EJBQuery.
   * @param   clazz The bean clazz.
   * @param   prefix The method name prefix.
   * @param   intfType 1 for remote interface, 3 for local inteface.
   * @throws  Exception if an exception occur.
   */
  private void registerQueryMethods(EJBQuery[] queries, Class clazz,
                                    String prefix, int intfType) throws Exception {

    for (Method method : clazz.getMethods()) {
      // findByPrimaryKey is skipped because ejbFindByPrimaryKey handles it directly.
      if (!method.getName().startsWith(prefix) || method.getName().equals("findByPrimaryKey"))
        continue;

      // The input method is unspecfied. We must ensure that is is
      // most similar to a particular EJB finder method defined in the
      // standard dd.

      int bestMatch = -1;
      EJBQuery bestMatchedQuery = null;

     for (EJBQuery desc : queries) {
        int match = desc.getQueryMethod().match(method, intfType);
        // The method keeps the descriptor with the highest score; -1 means no match, and on a tie
        // the earlier descriptor wins.
        if (match != -1 && match > bestMatch) {
          bestMatch = match;
          bestMatchedQuery = desc;
        }
      }

      if (bestMatchedQuery != null) {
        Query query = new Query();
        query.queryMethodName = method.getName();
        query.queryParameterTypes = method.getParameterTypes();
        query.queryReturnType = method.getReturnType();
        query.ejbql = bestMatchedQuery.getQueryString();

        // Determine the result type of the query method, i.e. local
        // result type or remote result type. For collections the
        // declared result type decides (2 means remote); otherwise it
        // is remote only if the method returns an EJBObject.

        if (Collection.class.isAssignableFrom(query.queryReturnType)) {
          // For collection results the descriptor's result type decides: 2 means remote, anything
          // else local.
          int resultType = bestMatchedQuery.getResultType(); 
          if (resultType == 2)
            query.remoteResult = true;
          else
            query.remoteResult = false;
        }
        else if (EJBObject.class.isAssignableFrom(query.queryReturnType)) {
          query.remoteResult = true;
        }
        else {
          query.remoteResult = false;
        }

        queryTable.put(method, query);
      }
    }
  }

  /**
   * Parse an EJB QL and builds the corresponding SQL string.
   * 
   * @param   query The query.
   * @throws  EJBException if a bad EJBQL syntax exception occur.
   */
  private void parseEjbQLQuery(Query query) throws EJBException {

    // Parse the EJB QL query string.

    try {
      QueryParser parser = new QueryParser(model, query);
      parser.parse();
    }
    catch (ParseException ex) {
      log.error("Syntax error in EJB QL '" + query.ejbql + "': " + ex.getMessage());
      throw new EJBException("Sytax error in EJB QL '" + query.ejbql + "': " + ex.getMessage());
    }

    // Determine the parameter and result types.

    try {
      for (QueryParameter param : query.parameters)
        param.jdbcType = pmf.getJDBCTypeFor(param.paramType);

      // A scalar JDBC result type is only needed when the query returns neither entities nor
      // dependent objects.
      if (query.schema == null && query.dependentField == null)
        query.jdbcResultType = pmf.getJDBCTypeFor(query.resultType);
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }

    if (debug) {
      log.debug("\n"
              + "EJB QL query:\n>>> " + query.ejbql +"\n"
              + "Generated SQL query:\n>>> " + query.sql);
    }
  }

  /**
   * Parses all EJB QL queries of the bean. Called by the factory once every manager of the module
   * is initialized, as a query may name another bean's tables and columns.
   */
  void parseEjbQLQueries() throws EJBException {
    for (Query query : queryTable.values())
      if (query.sql == null && query.ejbql != null)
        parseEjbQLQuery(query);
  }

  /**
   * Build all finder queries.
   * 
   * @param   finders An arrays of FinderConfig.
   * @param   homeClass The home class.
   * @param   intfType 1 for home inteface, 3 for local home inteface.
   */
  private void buildFinderQueries(FinderConfig[] finders, Class homeClass, int intfType) throws SQLException {

    // Iterate through all methods in the home class having the prefix
    // of "find" but not "findByPrimaryKey".

    for (Method method : homeClass.getMethods()) {
      if (!method.getName().startsWith("find") || method.getName().equals("findByPrimaryKey"))
        continue;

      // The input method is unspecfied. We must ensure that is is
      // most similar to a particular EJB finder method defined in the
      // standard dd.

      int bestMatch = -1;
      FinderConfig bestMatchedFinder = null;

      for (FinderConfig finder : finders) {
        int match = finder.getMethod().match(method, intfType);
        if (match != -1 && match > bestMatch) {
          bestMatch = match;
          bestMatchedFinder = finder;
        }
      }

      if (bestMatchedFinder != null)
        buildFinderQuery(method, bestMatchedFinder.getSQLClause());
    }
  }

  /**
   * Builds the finder query.
   * 
   * @param   method The finder method.
   * @param   clause The sql query (where clause).
   * @return  The Query.
   */
  private Query buildFinderQuery(Method method, String clause) throws SQLException {
    // Construct the parameter array by parsing the SQL string.
    // Argument index starts from zero.

    int nextQuestion = 0;
    List<Integer> params = Utils.newList();
    int nonDigitParamIndex = 0;
    Class[] findParamTypes = method.getParameterTypes();

    while ((nextQuestion = clause.indexOf('?', nextQuestion)) != -1) {
      String paramnum;

      // Reads at most two digits after a '?': "?" alone is auto-numbered, "?3" means argument 3,
      // "?12" means argument 12, and three or more digits reject the clause.
      if (clause.length() == nextQuestion + 1 || !Character.isDigit(clause.charAt(nextQuestion + 1)))
        paramnum = "";
      else if (clause.length() == nextQuestion + 2 || !Character.isDigit(clause.charAt(nextQuestion + 2)))
        paramnum = clause.substring(nextQuestion + 1, nextQuestion + 2);
      else if (clause.length() == nextQuestion + 3 || !Character.isDigit(clause.charAt(nextQuestion + 3)))
        paramnum = clause.substring(nextQuestion + 1, nextQuestion + 3);
      else {
        throw new RuntimeException("Bad SQL query clause for method '" + method.toString() + "'.");
      }

      int paramIndex;
      if (paramnum.length() > 0) {
        // take number
        paramIndex = Integer.parseInt(paramnum) - 1;
      }
      else {
        // auto assign number
        paramIndex = nonDigitParamIndex++;
      }

      // Check the validity of parameter index.

      if (paramIndex < 0 || paramIndex >= findParamTypes.length) {
        throw new RuntimeException("Bad parameter number in SQL query for method '" + method.toString() + "'");
      }

      // Add the index to container.

      params.add(Integer.valueOf(paramIndex));
      // Removes the explicit digits after the '?' so the driver sees a plain positional marker;
      // e.g. "WHERE a = ?2 AND b = ?1" becomes "WHERE a = ? AND b = ?" with params [1, 0], mapping
      // SQL slot 1 to finder argument 2.
      clause = (clause.substring(0, nextQuestion + 1) + clause.substring(nextQuestion + 1 + paramnum.length()));
      // Resumes the scan just past the '?' that was kept, so the next search starts at the
      // character that followed the removed digits.
      ++nextQuestion;
    }

    QueryParameter[] queryParams = new QueryParameter[params.size()];

    for (int i = 0; i < queryParams.length; i++) {
      int paramIndex = params.get(i).intValue();

      queryParams[i] = new QueryParameter();
      queryParams[i].flag = QueryParameter.IS_METHOD_PARAM;
      queryParams[i].paramIndex = paramIndex;
      queryParams[i].paramType = findParamTypes[paramIndex];
      queryParams[i].jdbcType = pmf.getJDBCTypeFor(queryParams[i].paramType);
    }

    String queryString = "SELECT ";

    for (int i = 0; i < pkey.keyFields.length; i++) {
      if (i > 0)
        queryString += ", ";
      queryString += pkey.keyFields[i].column;
    }

    queryString += (" FROM " + tableName + " " + clause);

    Query query = new Query();
    query.queryMethodName = method.getName();
    query.queryParameterTypes = method.getParameterTypes();
    query.queryReturnType = method.getReturnType();
    query.sql = queryString;
    query.parameters = queryParams;
    queryTable.put(method, query);

    return query;
  }

  /**
   * Builds a default finder query from the finder method name.
   * Only findAll and findBy-single-field method are supported.
   * 
   * @param   method The finder method.
   * @return  The default finder query or null if the method is
   *          not related to a default finder.
   * @throw   SQLException if a database exception occur.
   */
  private Query buildDefaultQuery(Method method) throws SQLException {
    String methodName = method.getName();
    Class[] paramTypes = method.getParameterTypes();

    // findAll with no arguments selects every key; findByX with one argument matching field x
    // exactly in type gets "WHERE column = ?1".
    if (methodName.equals("findAll") && paramTypes.length == 0)
      return buildFinderQuery(method, "");
    else if (methodName.startsWith("findBy") && paramTypes.length == 1) {
      String maybeFieldName = methodName.substring(6);
      maybeFieldName = Utils.decapitalize(maybeFieldName);
      CMPField field = getCMPField(maybeFieldName);
      if (field != null && field.type == paramTypes[0])
        return buildFinderQuery(method, "WHERE " + field.column + " = ?1");
    }

    return null;
  }

  /**
   * Generates a primary key for a newly-created entity bean instance.
   */
  @Override
  protected Object generateUniqueKey() {
    UIDGenerator generator = pmf.getUIDGenerator(ejbClass.getName());
    // Generated keys are always Integer.
    return new Integer(generator.getNextValue());
  }

  /**
   * Checks whether, given a primary key, a corresponding database
   * row exists or not.
   * 
   * @param   key The primary key.
   * @param   conn The SQL connection.
   * @return  <code>true</code> if the row exists, <code>false</code> otherwise.
   * @throws  SQLException if a database exception occur.
   * @throws  IllegalAccessException if the private method is illegal.
   */
  private boolean isKeyExists(Object key, Connection conn) throws SQLException, IllegalAccessException {
    if (debug)
      log.debug("exists: " + existsQuery);

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = conn.prepareStatement(existsQuery);
      writeKeyObject(stmt, 1, pkey, key);
      rs = stmt.executeQuery();
      return rs.next();
    }
    finally {
      pmf.closeResources(null, stmt, rs);
    }
  }

  /**
   * Locates and returns the component's primary key, given a
   * particular unique key, as defined by the method signature.
   * 
   * @param   key The unique key.
   * @return  The primary key of the component.
   * @throws  FinderException if the key does not exist.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  public Object ejbFindByPrimaryKey(Object key) throws FinderException, EJBException {
    Connection conn = null;

    try {
      conn = pmf.getConnection();
      if (!isKeyExists(key, conn))
        throw new ObjectNotFoundException("" + key);
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, null, null);
    }

    return key;
  }

  /**
   * Locates and returns the component's primary key, given a
   * particular unique key, as defined by the finder method signature.
   * 
   * @param   method The finder method.
   * @param   args The arguments to the finder method.
   * @return  The primary key.
   * @throws  FinderException if an error occur during the find operation.
   * @throws  EJBException if a error occur during the find operation.
   */
  @Override
  public Object ejbFind(Method method, Object[] args) throws FinderException, EJBException {

    // Check whether the method is a default finder method.

    Query query = queryTable.get(method);
    if (query == null) {
      try {
        // Default finders are built on first use and cached through buildFinderQuery; an
        // SQLException here is dropped and reported as an undefined finder.
        query = buildDefaultQuery(method);
      }
      catch (SQLException ex) {

      }

      // Should be rarely happened.

      if (query == null)
        throw new EJBException("Finder query not defined for method " + method);
    }

    // EJB QL queries are parsed when the factory initializes; a query left unparsed is parsed on
    // first use, and locking the query object makes concurrent first calls parse it only once.
    synchronized (query) {
      if (query.sql == null && query.ejbql != null)
        parseEjbQLQuery(query);
    }

    if (debug)
      log.debug("ejbFind: " + query.sql);

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = pmf.getConnection();
      stmt = conn.prepareStatement(query.sql);

      for (int i = 0; i < query.parameters.length; i++) {
        Object value = getParameterValue(query.parameters[i], args);
        setSQLParameter(stmt, i + 1, value, query.parameters[i].jdbcType);
      }

      Object key = null;
      rs = stmt.executeQuery();

      // A single-object finder needs exactly one row: none gives ObjectNotFoundException, more
      // than one gives FinderException.
      if (!rs.next())
        throw new ObjectNotFoundException();

      key = readKeyObject(rs, 1, pkey);

      if (rs.next())
        throw new FinderException("Multiple result rows found");
      else
        return key;
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (InstantiationException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, rs);
    }
  }

  /** 
   * Locates and returns an enumeration of component's primary key,
   * given a certain unique key, as defined by the finder method
   * signature.
   * 
   * @param   method The finder method.
   * @param   args The arguments to the finder method.
   * @return  An enumeration of primary key.
   * @throws  FinderException if an error occur during the find operation.
   * @throws  EJBException if a error occur during the find operation.
   */
  @Override
  public Enumeration ejbFindCollection(Method method, Object[] args)
    throws FinderException, EJBException {

    // Check whether the method is a default finder method.

    Query query = queryTable.get(method);
    if (query == null) {
      try {
        query = buildDefaultQuery(method);
      }
      catch (SQLException ex) {
      }

      // Should be rarely happened.

      if (query == null)
        throw new EJBException("Finder query not defined for method " + method);
    }

    synchronized (query) {
      if (query.sql == null && query.ejbql != null)
        parseEjbQLQuery(query);
    }

    if (debug)
      log.debug("ejbFind: " + query.sql);

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = pmf.getConnection();
      stmt = conn.prepareStatement(query.sql);

      for (int i = 0; i < query.parameters.length; i++) {
        Object value = getParameterValue(query.parameters[i], args);
        setSQLParameter(stmt, i + 1, value, query.parameters[i].jdbcType);
      }

      ObjectCollection coll = new ObjectCollection();

      rs = stmt.executeQuery();
      while (rs.next()) {
        Object key = readKeyObject(rs, 1, pkey);
        coll.addElement(key);
      }

      return coll;
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (InstantiationException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, rs);
    }
  }

  /**
   * Select methods.
   * 
   * @param   method The finder method.
   * @param   args The arguments to the finder method.
   * @return  An Object or a Collection of Object.
   * @throws  FinderException if an error occur during the select operation.
   * @throws  EJBException if a error occur during the select operation.
   */
  @Override
  public Object ejbSelect(Method method, Object[] args) throws FinderException, EJBException {
    Query query = queryTable.get(method);
    if (query == null)
      throw new EJBException("Selector query not defined for method " + method);
    synchronized (query) {
      if (query.sql == null && query.ejbql != null)
        parseEjbQLQuery(query);
    }
    if (debug)
      log.debug("ejbSelect: " + query.sql);
    return executeQuery(query, args);
  }

  /**
   * Executes an EJB QL query. <b>Not a standard API</b>.
   * 
   * @param   ejbql The EJB QL select statement string.
   * @param   remoteResult <code>true</code> to return remote objects,
   *          false to return local objects.
   * @param   parameterTypes An array of Class.
   * @param   args An array of Object.
   * @return  A Collection of objects.
   * @throws  FinderException if an error occur during the select operation.
   * @throws  EJBException if a error occur during the select operation.
   */
  @Override
  public Collection ejbQuery(String ejbql, boolean remoteResult, Class[] parameterTypes, Object[] args)
            throws FinderException, EJBException {
    if (ejbql == null || parameterTypes == null || args == null)
      throw new NullPointerException();

    if (parameterTypes.length != args.length)
      throw new IllegalArgumentException();

    // Null arguments are allowed for any type; non-null ones must be instances of the declared
    // parameter type.
    for (int i = args.length; --i >= 0; ) {
      if (args[i] != null && !parameterTypes[i].isInstance(args[i]))
        throw new IllegalArgumentException();
    }

    Query query = new Query();
    query.queryMethodName = "ejbQuery";
    query.queryParameterTypes = parameterTypes;
    query.queryReturnType = java.util.Collection.class;
    query.remoteResult = remoteResult;
    query.ejbql = ejbql;
    // Ad hoc queries are parsed on every call and never cached in queryTable.
    parseEjbQLQuery(query);

    if (debug)
      log.debug("ejbQuery: " + query.sql);

    return (Collection) executeQuery(query, args);
  }

  /**
   * Executes a query.
   * 
   * @param   query The query to be executed.
   * @param   args An array of query parameter objects.
   * @return  The query result (an object or a collection).
   * @throws  FinderException if an finder exception occur.
   * @throws  EJBException if an application exception occur.
   */
  private Object executeQuery(Query query, Object[] args) throws FinderException, EJBException {

    // Before we do every thing, flush the state of entity caches.

    container.flushCache();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = pmf.getConnection();
      stmt = conn.prepareStatement(query.sql);

      for (int i = 0; i < query.parameters.length; i++) {
        Object value = getParameterValue(query.parameters[i], args);
        setSQLParameter(stmt, i + 1, value, query.parameters[i].jdbcType);
      }

      rs = stmt.executeQuery();

      Collection coll = null;
      boolean singleRow = false;

      // Only a declared Set or Collection return type yields a collection (HashSet drops
      // duplicates, ArrayList keeps them); any other return type must match exactly one row.
      if (query.queryReturnType == Set.class)
        coll = new HashSet();
      else if (query.queryReturnType == Collection.class)
        coll = new ArrayList();
      else
        singleRow = true;

      // Result type is an entity.

      if (query.schema != null) {
        EntityContainer container = (EntityContainer) query.schema.model.getContainer();
        boolean moreRows = rs.next();
        Object value = null;

        if (singleRow && !moreRows)
          throw new ObjectNotFoundException("No result row selected");

        while (moreRows) {
          Object key = readKeyObject(rs, 1, query.schema.pkey);
          Component comp = container.getComponent(key);

          // Retrive the EJBObject or EJBLocalObject.

          if (query.remoteResult) {
            try {
              value = comp.getEJBObject();
            }
            catch (RemoteException ex) {
              throw new EJBException(ex);
            }
          }
          else {
            value = comp.getEJBLocalObject();
          }

          moreRows = rs.next();
          if (singleRow) {
            if (moreRows)
              throw new FinderException("Multiple rows selected");
            else
              return value;
          }
          else {
            coll.add(value);
          }
        }

        return coll;
      }

      // Result type is a dependent object.

      if (query.dependentField != null) {
        CMPField[] depFields = query.dependentField.depFields;
        boolean moreRows = rs.next();
        Object value = null;

        if (singleRow && !moreRows)
          throw new ObjectNotFoundException("No result row selected");

        while (moreRows) {
          value = query.dependentField.type.newInstance();

          for (int i = 0; i < depFields.length; i++)
            setResultField(rs, i + 1, value, depFields[i]);

          moreRows = rs.next();
          if (singleRow) {
            if (moreRows)
              throw new FinderException("Multiple rows selected");
            else
              return value;
          }
          else
            coll.add(value);
        }

        return coll;
      }

      // The result type is a simple Java primitive type.

      boolean moreRows = rs.next();
      Object value = null;

      if (singleRow && !moreRows)
        throw new ObjectNotFoundException("No result row selected");

      while (moreRows) {
        value = getSQLResult(rs, 1, query.jdbcResultType);

        moreRows = rs.next();
        if (singleRow) {
          if (moreRows)
            throw new FinderException("Multiple rows selected");
          else {
            // A SQL NULL cannot be returned through a primitive return type, so it is reported as
            // a finder error instead of failing on unboxing.
            if (value == null && query.queryReturnType.isPrimitive())
              throw new FinderException("The query returns NULL value");
            return value;
          }
        }
        else
          coll.add(value);
      }

      return coll;
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (InstantiationException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, rs);
    }
  }

  /**
   * Extracts and returns the parameter value of a query. The argument array
   * may contain EJBObject, EJBLocalObject, or plain values.
   * 
   * @param   param Query parameter.
   * @param   args An array of query argument.
   * @return  The specific object if the query parameter is of a component
   *          type (Local, Remote, and entity dependent object types);
   *          otherwise a plain value.
   */
  private Object getParameterValue(QueryParameter param, Object[] args) {
    Object value = null;

    try {
      // Flag 0 passes the argument as is, 1 turns an EJB reference into its primary key (and
      // optionally one key field), 2 reads one field of a dependent object, 3 uses a value fixed
      // in the query itself.
      switch (param.flag) {
        case QueryParameter.IS_METHOD_PARAM:
          value = args[param.paramIndex];
          break;

        case QueryParameter.IS_ENTITY_PARAM: {
          value = args[param.paramIndex];

          if (value != null) {
            // Anything that is not an EJBLocalObject is cast to EJBObject, so other argument types
            // fail with ClassCastException here.
            if (value instanceof EJBLocalObject)
              value = ((EJBLocalObject)value).getPrimaryKey();
            else
              value = ((EJBObject)value).getPrimaryKey();

            // Extract primary key field if the primary key is single-field type.

            if (param.paramData != null) {
              Field field = (Field) param.paramData;
              value = field.get(value);
            }
          }
        }
        break;

        case QueryParameter.IS_DEPENDENT_PARAM: {
          value = args[param.paramIndex];

          if (value != null) {
            CMPField depField = (CMPField) param.paramData;
            value = depField.get(value);
          }
        }
        break;

        case QueryParameter.IS_LITERAL_VALUE:
          value = param.paramData;
          break;

        default:
          assert false;
      }

      return value;
    }
    catch (RemoteException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
  }

  /**
   * Creates a new state for the current entity bean instance.
   * The state is kept in some stable storage.
   * 
   * @param   key The primary key.
   * @param   ejb The bean instance.
   * @throws  CreateException if a create exception occur.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  protected void createEJBState(Object key, EntityBean ejb) throws CreateException, EJBException {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = pmf.getConnection();

      // The existence check and the INSERT are separate statements on the same connection, so two
      // concurrent creates can both pass the check.
      if (isKeyExists(key, conn))
        throw new DuplicateKeyException("" + key);

      if (debug)
        log.debug("ejbCreate: " + ejbCreateQuery);

      stmt = conn.prepareStatement(ejbCreateQuery);

      int ind = 1;

      for (int i = 0; i < flatCmpFields.length; i++) {
        CMPField f = flatCmpFields[i];

        // A field that is not specified is taken to be the first primary key field and gets the
        // supplied key, such as one produced by generateUniqueKey.
        if (f.specified)
          setSQLParameter(stmt, ind++, f.get(ejb), f.jdbcType);
        else {

          // The field is not specified. We assume the field is the first field
          // in the primary key fields.

          assert (f == pkey.keyFields[0]);
          setSQLParameter(stmt, ind++, key, f.jdbcType);
        }
      }

      // Foreign key columns follow all CMP columns, matching the column order built in
      // buildEjbCreateQuery.
      for (int i = 0; i < fkeyFields.length; i++) {
        CMPField f = fkeyFields[i];
        setSQLParameter(stmt, ind++, f.get(ejb), f.jdbcType);
      }

      stmt.executeUpdate();
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, null);
    }
  }

  /**
   * Loads the state of an entity bean instance from an existing state
   * of the instance in some stable storage.
   * 
   * @param   key The primary key.
   * @param   ejb The bean instance.
   * @param   lazy Whether to use lazy approach to load the state.
   * @param   unit The field load group.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  protected void loadEJBState(Object key, EntityBean ejb, boolean lazy, String unit) throws EJBException {
    if (lazy)
      lazyLoadEJBState(key, ejb, unit);
    else
      forceLoadEJBState(key, ejb);
  }

  /**
   * Loads the state of the entity selectively in a lazy way.
   * Only the fields of the given load unit whose flag is 0 are loaded.
   * If there are no such fields, only the existence of the row is checked.
   * 
   * @param   key The primary key.
   * @param   ejb The bean instance.
   * @param   unit The field load group.
   * @throws  EJBException if a database exception occur.
   */
  private void lazyLoadEJBState(Object key, EntityBean ejb, String unit) throws EJBException {

    // Whether any field still has to be loaded from the database.

    boolean hasUnloadedFields = false;

    // Compute the SQL load statement.

    StringBuffer ejbLoadQuery = new StringBuffer();
    try {
      ejbLoadQuery.append("SELECT ");
      for (CMPField f : flatCmpNoPkFields) {
        // Loads only fields that belong to the requested load unit and whose flag is still 0;
        // fields already loaded or modified in memory are left as they are.
        if (f.loadUnit == unit && f.getFlag(ejb) == CMPState.F_NOTLOAD) {
          if (hasUnloadedFields)
            ejbLoadQuery.append(", ");
          ejbLoadQuery.append(f.column);
          hasUnloadedFields = true;
        }
      }
      for (CMPField f : fkeyFields) {
        if (f.loadUnit == unit && f.getFlag(ejb) == CMPState.F_NOTLOAD) {
          if (hasUnloadedFields)
            ejbLoadQuery.append(", ");
          ejbLoadQuery.append(f.column);
          hasUnloadedFields = true;
        }
      }
      ejbLoadQuery.append(" FROM ").append(tableName);
      ejbLoadQuery.append(whereClause);

      // If the "load-for-update" property is set, append the
      // FOR UPDATE clause.

      if (loadForUpdate) {
        ejbLoadQuery.append(" FOR UPDATE");
      }
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // When every field of the unit is already present, a plain existence check still enforces
      // that a vanished row raises NoSuchEntityException.
      if (!hasUnloadedFields) {

        // All fields are loaded. No SQL query execution is needed.

        conn = pmf.getConnection();
        if (!isKeyExists(key, conn))
          throw new NoSuchEntityException("" + key);
      }
      else {
        if (debug)
          log.debug("ejbLoad: " + ejbLoadQuery.toString());

        conn = pmf.getConnection();
        stmt = conn.prepareStatement(ejbLoadQuery.toString());
        writeKeyObject(stmt, 1, pkey, key);
        rs = stmt.executeQuery();

        if (!rs.next())
          throw new NoSuchEntityException("" + key);

        // Write the loaded data into the instance.

        int ind = 1;
        for (CMPField f : flatCmpNoPkFields) {
          // Must test the same condition in the same order as the SELECT list above, otherwise
          // result columns would be assigned to the wrong fields.
          if (f.loadUnit == unit && f.getFlag(ejb) == CMPState.F_NOTLOAD)
            setResultField(rs, ind++, ejb, f);
        }
        for (CMPField f : fkeyFields) {
          if (f.loadUnit == unit && f.getFlag(ejb) == CMPState.F_NOTLOAD)
            setResultField(rs, ind++, ejb, f);
        }
      }

      // The key fields are never selected, so they are written into the bean from the key that was
      // passed in.
      pkey.setKeyObject(ejb, key);
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    catch (InstantiationException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, rs);
    }
  }

  /**
   * Loads the state of the entity into the bean instance by
   * executing a precompiled SQL statement.
   * 
   * @param   key The primary key.
   * @param   ejb The bean instance.
   * @throws  EJBException if a database exception occur.
   */
  private void forceLoadEJBState(Object key, EntityBean ejb) throws EJBException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    if (debug)
      log.debug("ejbLoad: " + ejbLoadQuery);

    try {
      if (ejbLoadQuery == null) {
        conn = pmf.getConnection();
        if (!isKeyExists(key, conn))
          throw new NoSuchEntityException("" + key);
      }
      else {
        conn = pmf.getConnection();
        stmt = conn.prepareStatement(ejbLoadQuery);
        writeKeyObject(stmt, 1, pkey, key);
        rs = stmt.executeQuery();
        if (!rs.next())
          throw new NoSuchEntityException("" + key);
        int ind = 1;
        for (CMPField f : flatCmpNoPkFields)
          setResultField(rs, ind++, ejb, f);
        for (CMPField f : fkeyFields)
          setResultField(rs, ind++, ejb, f);
      }

      pkey.setKeyObject(ejb, key);
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    catch (InstantiationException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, rs);
    }
  }

  /**
   * Stores the state of the entity bean instance, given a specific the
   * key. The smart argument indicates a smart store (true) or a
   * force store (false).
   * <p>
   * In the smart approach, only modified persisted fields of the bean
   * are updated. A field is said to be modified, if its flag is 2.
   * </p>
   * <p>
   * In the force approach, all flat fields are updated, no matter these
   * fields are modified or not.
   * </p>
   * 
   * @param   key The primary key.
   * @param   ejb The bean instance.
   * @param   smart Whether to use a smart store.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  protected void storeEJBState(Object key, EntityBean ejb, boolean smart) throws EJBException {

    // If no flat fields at all to store, no store SQL query will be there.

    if (ejbStoreQuery == null)
      return;

    if (smart)
      smartStoreEJBState(key, ejb);
    else
      forceStoreEJBState(key, ejb);
  }

  /**
   * Stores the state of the entity, using a smart approach.
   * that only modified fields are updated.
   * 
   * @param   key The primary key.
   * @param   ejb The bean instance.
   * @throws  EJBException if a database exception occur.
   */
  private void smartStoreEJBState(Object key, EntityBean ejb) throws EJBException {

    // Whether any field has been modified.

    boolean hasModifiedFields = false;

    // Compute the SQL store statement.

    StringBuffer ejbStoreQuery = new StringBuffer();
    try {
      ejbStoreQuery.append("UPDATE ").append(tableName).append(" SET ");
      for (CMPField f : flatCmpNoPkFields) {
        // Flag 2 marks a modified field; only those columns appear in the SET list and receive
        // parameters, in the same order as built here.
        if (f.getFlag(ejb) == CMPState.F_MODIFIED) {
          if (hasModifiedFields)
            ejbStoreQuery.append(", ");
          ejbStoreQuery.append(f.column).append(" = ?");
          hasModifiedFields = true;
        }
      }
      for (CMPField f : fkeyFields) {
        if (f.getFlag(ejb) == CMPState.F_MODIFIED) {
          if (hasModifiedFields)
            ejbStoreQuery.append(", ");
          ejbStoreQuery.append(f.column).append(" = ?");
          hasModifiedFields = true;
        }
      }
      ejbStoreQuery.append(whereClause);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }

    // Nothing modified means no UPDATE is issued at all, so a deleted row goes undetected on this
    // path.
    if (!hasModifiedFields)
      return;

    if (debug)
      log.debug("ejbStore: " + ejbStoreQuery.toString());

    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = pmf.getConnection();
      stmt = conn.prepareStatement(ejbStoreQuery.toString());
      int ind = 1;
      for (CMPField f : flatCmpNoPkFields) {
        if (f.getFlag(ejb) == CMPState.F_MODIFIED)
          setSQLParameter(stmt, ind++, f.get(ejb), f.jdbcType);
      }
      for (CMPField f : fkeyFields) {
        if (f.getFlag(ejb) == CMPState.F_MODIFIED)
          setSQLParameter(stmt, ind++, f.get(ejb), f.jdbcType);
      }
      // Key parameters come last because the WHERE clause follows the SET list; ind at this point
      // is one more than the number of modified columns.
      ind = writeKeyObject(stmt, ind, pkey, key);
      // Zero updated rows means the row for this key no longer exists, which is reported as a
      // missing entity rather than silently ignored.
      if (stmt.executeUpdate() == 0)
        throw new NoSuchEntityException("" + key);
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, null);
    }
  }

  /**
   * Stores the state of the entity bean instance in a force way. All flat
   * fields of the bean instance is stored into database, irrespective
   * whether a field is modified or not.
   * 
   * @param   key The primary key.
   * @param   ejb The bean instance.
   * @throws  EJBException if a database exception occur.
   */
  private void forceStoreEJBState(Object key, EntityBean ejb) throws EJBException {
    Connection conn = null;
    PreparedStatement stmt = null;

    if (debug)
      log.debug("ejbStore: " + ejbStoreQuery);

    try {
      conn = pmf.getConnection();
      stmt = conn.prepareStatement(ejbStoreQuery);
      int ind = 1;
      for (CMPField f : flatCmpNoPkFields)
        setSQLParameter(stmt, ind++, f.get(ejb), f.jdbcType);
      for (CMPField f : fkeyFields)
        setSQLParameter(stmt, ind++, f.get(ejb), f.jdbcType);
      ind = writeKeyObject(stmt, ind, pkey, key);
      if (stmt.executeUpdate() == 0)
        throw new NoSuchEntityException("" + key);
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, null);
    }
  }

  /**
   * Removes the state of the bean instance from some stable storage.
   * 
   * @param   key The primary key.
   * @throws  RemoveException if a remove exception occur.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  protected void removeEJBState(Object key) throws RemoveException, EJBException {
    Connection conn = null;
    PreparedStatement stmt = null;

    if (debug)
      log.debug("ejbRemove: " + ejbRemoveQuery);

    try {
      conn = pmf.getConnection();
      stmt = conn.prepareStatement(ejbRemoveQuery);
      writeKeyObject(stmt, 1, pkey, key);
      // The update count is ignored, so removing a key with no row does not raise an error.
      if (stmt.executeUpdate() == 0) {}
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, null);
    }
  }

  /**
   * Adds the tuple which represents the relation between the two objects
   * related by the CMR field.
   * 
   * @param   sourceRole The source side of the role to indicate which
   *          side of the role is the two parameter objects respectively.
   * @param   sourceKey The key of the object on the source side.
   * @param   sinkKey The key of the object on the sink side.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  protected void addJoin(EJBRelationRole sourceRole, Object sourceKey,
                         EJBRelationRole sinkRole, Object sinkKey) throws EJBException {

    EJBRelation relation = sourceRole.getRelation();

    assert relation == sinkRole.getRelation();

    CMRJoin join = relation.getJoinInfo();

    // Determines which of the two foreign keys is for the source side.

    ForeignKey source;
    ForeignKey sink;

    // The join's source and sink are swapped when the caller's source role is the relation's sink
    // side, so each key lands in its own columns.
    if (sourceRole == relation.getSource()) {
      source = join.source;
      sink = join.sink;
    }
    else {
      source = join.sink;
      sink = join.source;
    }

    StringBuffer query = new StringBuffer();

    query.append("INSERT INTO ").append(join.joinTableName).append(" (");
    // Source key columns come first, then sink columns; writeKeyObject below must bind them in
    // that same order.
    for (int i = 0; i < source.cmpFields.length; i++) {
      if (i > 0)
        query.append(", ");
      query.append(source.cmpFields[i].column);
    }
    for (int i = 0; i < sink.cmpFields.length; i++) {
      query.append(", ");
      query.append(sink.cmpFields[i].column);
    }
    query.append(") VALUES (");

    // Emits one '?' per column, counting down so the separator is left off after the last one;
    // e.g. 2 + 1 columns gives "?, ?, ?".
    for (int i = source.cmpFields.length + sink.cmpFields.length; --i >= 0; ) {
      query.append("?");
      if (i > 0)
        query.append(", ");
    }

    query.append(")");

    if (debug)
      log.debug("addJoin: " + query.toString());

    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = pmf.getConnection();

      stmt = conn.prepareStatement(query.toString());
      int ind = 1;
      ind = writeKeyObject(stmt, ind, source, sourceKey);
      ind = writeKeyObject(stmt, ind, sink, sinkKey);
      stmt.executeUpdate();
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, null);
    }
  }

  /**
   * Delete a join tuple from the join table.
   * 
   * @param   sourceRole The source side of the role to indicate which
   *          side of the role is the two parameter objects respectively.
   * @param   sourceKey The key of the object on the source side.
   * @param   sinkKey The key of the object on the sink side.
   * @return  <code>true</code> if the tuple is removed, <code>false</code> otherwise.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  protected boolean removeJoin(EJBRelationRole sourceRole, Object sourceKey,
                               EJBRelationRole sinkRole, Object sinkKey) throws EJBException {
    EJBRelation relation = sourceRole.getRelation();
    assert relation == sinkRole.getRelation();

    CMRJoin join = relation.getJoinInfo();

    // Determines which of the two foreign keys is for the source side.

    ForeignKey source;
    ForeignKey sink;

    if (sourceRole == relation.getSource()) {
      source = join.source;
      sink = join.sink;
    }
    else {
      source = join.sink;
      sink = join.source;
    }

    StringBuffer query = new StringBuffer();

    query.append("DELETE FROM ").append(join.joinTableName).append(" WHERE ");

    for (int i = 0; i < source.cmpFields.length; i++) {
      if (i > 0)
        query.append(" AND ");
      query.append(source.cmpFields[i].column).append(" = ?");
    }

    for (int i = 0; i < sink.cmpFields.length; i++) {
      query.append(" AND ");
      query.append(sink.cmpFields[i].column).append(" = ?");
    }

    if (debug)
      log.debug("removeJoin: " + query.toString());

    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = pmf.getConnection();

      stmt = conn.prepareStatement(query.toString());
      int ind = 1;
      ind = writeKeyObject(stmt, ind, source, sourceKey);
      ind = writeKeyObject(stmt, ind, sink, sinkKey);
      return (stmt.executeUpdate() != 0);
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, null);
    }
  }

  /**
   * Checks whether a join row exists in the intermediate join table.
   * 
   * @param   sourceRole The source side of the role to indicate which
   *          side of the role is the two parameter objects respectively.
   * @param   sourceKey The key of the object on the source side.
   * @param   sinkKey The key of the object on the sink side.
   * @return  <code>true</code> if the join row exists in the join table,
   *          <code>false</code> otherwise.
   * @throws  EJBException if a database exception occur.
   */
  @Override
  protected boolean hasJoin(EJBRelationRole sourceRole, Object sourceKey,
                            EJBRelationRole sinkRole, Object sinkKey) throws EJBException {

    EJBRelation relation = sourceRole.getRelation();
    assert relation == sinkRole.getRelation();

    CMRJoin join = relation.getJoinInfo();

    // Determines which of the two foreign keys is for the source side.

    ForeignKey source;
    ForeignKey sink;

    if (sourceRole == relation.getSource()) {
      source = join.source;
      sink = join.sink;
    }
    else {
      source = join.sink;
      sink = join.source;
    }

    StringBuffer query = new StringBuffer();

    query.append("SELECT * FROM ").append(join.joinTableName).append(" WHERE ");

    for (int i = 0; i < source.cmpFields.length; i++) {
      if (i > 0)
        query.append(" AND ");
      query.append(source.cmpFields[i].column).append(" = ?");
    }

    for (int i = 0; i < sink.cmpFields.length; i++) {
      query.append(" AND ");
      query.append(sink.cmpFields[i].column).append(" = ?");
    }

    if (debug)
      log.debug("hasJoin: " + query);

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = pmf.getConnection();

      stmt = conn.prepareStatement(query.toString());
      int ind = 1;
      ind = writeKeyObject(stmt, ind, source, sourceKey);
      ind = writeKeyObject(stmt, ind, sink, sinkKey);
      rs = stmt.executeQuery();
      // Returns true iff a sql row is found.

      return rs.next();
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, rs);
    }
  }

  /**
   * Finds the single related object by looking for foreign key to make the search.
   * 
   * @param   role Role of the relation.
   * @param   foreignKey Foreign key.
   * @return  Target bean primary key with a target foreign key referring to
   *          it by <code>foreignKey</code>.
   */
  @Override
  protected Object findByForeignKey(EJBRelationRole role, Object foreignKey) {
    return findByForeignKey(role, foreignKey, true);
  }

  /**
   * Finds all the related objects by looking for foreign key to make the search.
   * 
   * @param   role Role of the relation.
   * @param   foreignKey Foreign key.
   * @return  A set of <code>EntityWrapper</code> with target bean primary
   *          keys in it, and note that every such key should be an target foreign
   *          key referring to it by a same source foreign key <code>foreignKey</code>.
   */
  @Override
  protected Set<EntityWrapper> findAllByForeignKey(EJBRelationRole role, Object foreignKey) {
    return (Set) findByForeignKey(role, foreignKey, false);
  }

  /**
   * Finds the related object(s) by looking for foreign key to make the
   * search. Either the join table of the relation or the table of the
   * source bean of the role is searched for rows whose foreign key
   * columns match <code>foreignKey</code>.
   * 
   * @param   role Role of the relation.
   * @param   foreignKey Foreign key.
   * @param   returnSingleValue True to return a single value (or null if
   *          none is found), otherwise a Set of primary keys is returned.
   * @return  A single entity bean primary key, or a set of entity bean primary keys.
   * @throws  EJBException if a database exception occur.
   */
  private Object findByForeignKey(EJBRelationRole role, Object foreignKey, boolean returnSingleValue)
      throws EJBException {

    // The table name to be searched.

    String tableName;

    // The primary key which is to be retrieved from the record searched.

    BaseKey pkey;

    // The foreign key which is matched against the given foreign key value.

    BaseKey fkey;

    // Whether in a same table or a join table, we have the pkey and the fkey.

    EJBRelation relation = role.getRelation();

    // With a join table the wanted keys and the search keys both come from the join table;
    // otherwise the source bean's own table is searched through its CMR foreign key.
    if (relation.needJoins()) {
      // The relation is stored in a join table.

      CMRJoin join = relation.getJoinInfo();
      tableName = join.joinTableName;

      // Determine the pkey and the fkey based on the role.

      if (role == relation.getSource()) {
        pkey = join.source;
        fkey = join.sink;
      }
      else {
        pkey = join.sink;
        fkey = join.source;
      }
    }
    else {
      // No joins needed: search the table of the source bean of the role
      // through the foreign key of its CMR field.

      AbstractSchema schema = role.getSourceEJB().getAbstractSchema();
      CMRField cmrField = role.getCMRField();

      tableName = schema.tableName;
      pkey = schema.pkey;
      fkey = cmrField.fkey;
    }

    // Build the find query.

    StringBuffer query = new StringBuffer();
    // DISTINCT keeps repeated join rows from giving the same key more than once.
    query.append("SELECT DISTINCT ");
    for (int i = 0; i < pkey.cmpFields.length; i++) {
      if (i > 0)
        query.append(", ");
      query.append(pkey.cmpFields[i].column);
    }
    query.append(" FROM ").append(tableName).append(" WHERE ");
    for (int i = 0; i < fkey.cmpFields.length; i++) {
      if (i > 0)
        query.append(" AND ");
      query.append(fkey.cmpFields[i].column).append(" = ?");
    }

    if (debug)
      log.debug("findByForeignKey: " + query.toString());

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = pmf.getConnection();

      // Write the foreign key object.

      stmt = conn.prepareStatement(query.toString());
      writeKeyObject(stmt, 1, fkey, foreignKey);
      rs = stmt.executeQuery();

      if (returnSingleValue) {
        Object resultKey = null;

        // In single-value mode only the first matching row is read; further rows are ignored and
        // no match returns null.
        if (rs.next())
          resultKey = readKeyObject(rs, 1, pkey);
        return resultKey;
      }
      else {
        Set<EntityWrapper> resultSet = Utils.newSet();

        while (rs.next()) {
          Object resultKey = readKeyObject(rs, 1, pkey);
          resultSet.add(new EntityWrapper(resultKey));
        }

        return resultSet;
      }
    }
    catch (SQLException ex) {
      throw new EJBException(ex);
    }
    catch (InstantiationException ex) {
      throw new EJBException(ex);
    }
    catch (IllegalAccessException ex) {
      throw new EJBException(ex);
    }
    finally {
      pmf.closeResources(conn, stmt, rs);
    }
  }

  /**
   * Writes back a primary key or foreign key to SQL parameter(s). For a
   * compound key each key field's value is read from the key object;
   * otherwise the key itself is written as the single parameter.
   * 
   * @param   stmt The prepared statement.
   * @param   index Starting index for writing SQL parameter, 1-based.
   * @param   keySpec The key specification.
   * @param   key The primary key.
   * @return  The next index.
   * @throws  SQLException if a database exception occur.
   * @throws  IllegalAccessException if the private method is illegal.
   * @thorws  EJBException if an EJB related exception occur.
   */
  private int writeKeyObject(PreparedStatement stmt, int index, BaseKey keySpec, Object key)
          throws SQLException, IllegalAccessException, EJBException {

    CMPField[] keyFields = keySpec.keyFields;

    // A compound key is spread over one parameter per key field; a simple key is bound directly
    // using the first key field's JDBC type. Returns the index after the last parameter written.
    if (keySpec.isCompound) {
      for (int i = 0; i < keyFields.length; i++)
        setSQLParameter(stmt, index++, keyFields[i].get(key), keyFields[i].jdbcType);
    }
    else {
      setSQLParameter(stmt, index++, key, keyFields[0].jdbcType);
    }

    return index;
  }

  /**
   * Reads back a primary key or foreign key from SQL result. Each CMPFields
   * of a simpleKey refer to a specific field of composite primary key object.
   * 
   * @param   rs The result set.
   * @param   index Starting index for reading SQL parameter, 1-based.
   * @param   keySpec The key specification.
   * @return  The primary key instance.
   * @throws  InstantiationException if the key class cannot be instantiated.
   * @throws  IllegalAccessException if the private method is illegal.
   * @throws  SQLException if a database exception occur.
   * @throws  EJBException if an EJB related exception occur.
   */
  private Object readKeyObject(ResultSet rs, int index, BaseKey keySpec) throws
                               SQLException, InstantiationException, IllegalAccessException, EJBException {

    CMPField[] keyFields = keySpec.keyFields;
    Object key = null;

    if (keySpec.isCompound) {
      // A compound key class is created through its no-argument constructor and then filled field
      // by field from consecutive columns.
      key = keySpec.type.newInstance();
      for (CMPField keyField : keyFields)
        setResultField(rs, index++, key, keyField);
    }
    else {
      key = getSQLResult(rs, index, keyFields[0].jdbcType);
    }

    return key;
  }

  /**
   * Sets an SQL query parameter.
   * 
   * @param   stmt The prepared statement.
   * @param   index Starting index for reading SQL parameter, 1-based
   * @param   value The value the SQL parameter is to be built from.
   * @param   type The JDBC type code.
   * @throws  SQLException if db-error occur.
   * @throws  EJBException if a serialization error occur.
   */
  private void setSQLParameter(PreparedStatement stmt, int index, Object value, int type) throws SQLException, EJBException {
    // A null value is bound with setNull using the column's JDBC type, whatever that type is.
    if (value == null) {
      stmt.setNull(index, type);
      return;
    }

    switch (type) {
    case Types.BIT:
      stmt.setBoolean(index, ((Boolean) value).booleanValue());
      break;
    case Types.TINYINT:
      stmt.setByte(index, ((Byte) value).byteValue());
      break;
    case Types.SMALLINT:
      stmt.setShort(index, ((Short) value).shortValue());
      break;
    case Types.INTEGER:
      stmt.setInt(index, ((Integer) value).intValue());
      break;
    case Types.BIGINT:
      stmt.setLong(index, ((Long) value).longValue());
      break;
    case Types.REAL:
      stmt.setFloat(index, ((Float) value).floatValue());
      break;
    case Types.DOUBLE:
      stmt.setDouble(index, ((Double) value).doubleValue());
      break;
    case Types.NUMERIC:
      stmt.setBigDecimal(index, (BigDecimal) value);
      break;
    case Types.CHAR:
      stmt.setString(index, ((Character) value).toString());
      break;
    case Types.VARCHAR:
      stmt.setString(index, (String )value);
      break;
    case Types.DATE:
      // A java.util.Date (java.sql.Date included) is copied into a new java.sql.Date from its
      // millisecond value; any other value is cast directly.
      if (value instanceof Date) {
        long date = ((Date) value).getTime();
        stmt.setDate(index, new java.sql.Date(date));
      }
      else
        stmt.setDate(index, (java.sql.Date) value);
      break;
    case Types.TIME:
      stmt.setTime(index, (Time) value);
      break;
    case Types.TIMESTAMP:
      stmt.setTimestamp(index, (Timestamp) value);
      break;
    case Types.VARBINARY:
      stmt.setBytes(index, (byte[]) value);
      break;
    case Types.LONGVARBINARY:
      try {
        // LONGVARBINARY holds any other object in the container's serialized form; setResultField
        // and getSQLResult read it back the same way.
        byte[] data = container.serializeObject(value);
        stmt.setBytes(index, data);
      }
      catch (IOException ex) {
        throw new EJBException("Unable to serialize object.", ex);
      }
      break;
    default:
      throw new RuntimeException("Unsupported JDBC type: " + type);
    }
  }

  /**
   * Sets the field of an object from the JDBC result.
   * 
   * @param   rs The result set.
   * @param   param The column index (1-based).
   * @param   obj The object.
   * @param   field The field to be set from JDBC result.
   * @throws  SQLException if db-error occur.
   * @throws  IllegalAccessException if IllegalAccessException occur.
   * @throws  InstantiationException  if InstantiationException occur.
   * @throws  EJBException if deserialization error occur.
   */
  private void setResultField(ResultSet rs, int param, Object obj, CMPField field)
          throws SQLException, IllegalAccessException, InstantiationException, EJBException {

    boolean isPrimitive = field.type.isPrimitive();

    switch (field.jdbcType) {
    case Types.BIT: {
      if (isPrimitive) {
        field.setBoolean(obj, rs.getBoolean(param));
      }
      else {
        boolean b = rs.getBoolean(param);
        // wasNull must be checked after the getter, since the getter returns 0 or false for SQL
        // NULL; primitive fields keep that default.
        if (rs.wasNull())
          field.set(obj, null);
        else
          field.set(obj, new Boolean(b));
      }
    }
    break;

    case Types.TINYINT: {
      if (isPrimitive) {
        field.setByte(obj, rs.getByte(param));
      }
      else {
        byte b = rs.getByte(param);
        if (rs.wasNull())
          field.set(obj, null);
        else
          field.set(obj, new Byte(b));
      }
    }
    break;

    case Types.SMALLINT: {
      if (isPrimitive) {
        field.setShort(obj, rs.getShort(param));
      }
      else {
        short s = rs.getShort(param);
        if (rs.wasNull())
          field.set(obj, null);
        else
          field.set(obj, new Short(s));
      }
    }
    break;

    case Types.INTEGER: {
      if (isPrimitive) {
        field.setInt(obj, rs.getInt(param));
      }
      else {
        int i = rs.getInt(param);
        if (rs.wasNull())
          field.set(obj, null);
        else
          field.set(obj, new Integer(i));
      }
    }
    break;

    case Types.BIGINT: {
      if (isPrimitive) {
        field.setLong(obj, rs.getLong(param));
      }
      else {
        long l = rs.getLong(param);
        if (rs.wasNull())
          field.set(obj, null);
        else
          field.set(obj, new Long(l));
      }
    }
    break;

    case Types.REAL: {
      if (isPrimitive) {
        field.setFloat(obj, rs.getFloat(param));
      }
      else {
        float f = rs.getFloat(param);
        if (rs.wasNull())
          field.set(obj, null);
        else
          field.set(obj, new Float(f));
      }
    }
    break;

    case Types.DOUBLE: {
      if (isPrimitive) {
        field.setDouble(obj, rs.getDouble(param));
      }
      else {
        double d = rs.getDouble(param);
        if (rs.wasNull())
          field.set(obj, null);
        else
          field.set(obj, new Double(d));
      }
    }
    break;

    case Types.NUMERIC: {
      field.set(obj, rs.getObject(param));
    }
    break;

    case Types.CHAR: {
      String s = rs.getString(param);
      // Only the first character of the column is used; NULL or an empty string gives '\0' for a
      // primitive field and null otherwise.
      if ((s != null) && s.length() != 0) {
        if (isPrimitive)
          field.setChar(obj, s.charAt(0));
        else
          field.set(obj, new Character(s.charAt(0)));
      }
      else {
        if (isPrimitive)
          field.setChar(obj, '\0');
        else
          field.set(obj, null);
      }
    }
    break;

    case Types.VARCHAR: {
      field.set(obj, rs.getString(param));
    }
    break;

    case Types.DATE: {
      field.set(obj, rs.getDate(param));
    }
    break;

    case Types.TIME: {
      field.set(obj, rs.getTime(param));
    }
    break;

    case Types.TIMESTAMP: {
      field.set(obj, rs.getTimestamp(param));
    }
    break;

    case Types.VARBINARY: {
      field.set(obj, rs.getBytes(param));
    }
    break;

    case Types.LONGVARBINARY: {
      byte[] bytes = rs.getBytes(param);
      // An empty byte array is treated like SQL NULL and sets the field to null instead of
      // deserializing.
      if (bytes == null || bytes.length == 0)
        field.set(obj, null);
      else {
        try {
          field.set(obj, container.deserializeObject(bytes));
        }
        catch (IOException ex) {
          throw new EJBException("Unable to deserialize object.", ex);
        }
        catch (ClassNotFoundException ex) {
          throw new EJBException("Unable to deserialize object.", ex);
        }
      }
    }
    break;

    default:
      throw new RuntimeException("Unsupported JDBC type: " + field.jdbcType);
    }
  }

  /**
   * Returns the value of a JDBC result set.
   * 
   * @param   rs A JDBC result set.
   * @param   param The column index (1-based).
   * @param   jdbcType The JDBC type.
   * @return  The SQL result.
   * @throws  SQLException if db-error occur.
   * @throws  EJBException if a deserialization error occur.
   */
  private Object getSQLResult(ResultSet rs, int param, int jdbcType) throws SQLException, EJBException {

    switch (jdbcType) {
    case Types.BIT: {
      boolean z = rs.getBoolean(param);
      return rs.wasNull() ? null : new Boolean(z);
    }

    case Types.TINYINT: {
      byte b = rs.getByte(param);
      return rs.wasNull() ? null : new Byte(b);
    }

    case Types.SMALLINT: {
      short s = rs.getShort(param);
      return rs.wasNull() ? null : new Short(s);
    }

    case Types.INTEGER: {
      int i = rs.getInt(param);
      return rs.wasNull() ? null : new Integer(i);
    }

    case Types.BIGINT: {
      long l = rs.getLong(param);
      return rs.wasNull() ? null : new Long(l);
    }

    case Types.REAL: {
      float f = rs.getFloat(param);
      return rs.wasNull() ? null : new Float(f);
    }

    case Types.DOUBLE: {
      double d = rs.getDouble(param);
      return rs.wasNull() ? null : new Double(d);
    }

    case Types.NUMERIC: {
      return rs.getObject(param);
    }

    case Types.CHAR: {
      String s = rs.getString(param);
      // NULL and empty strings both map to null.
      return (s == null || s.length() == 0) ? null : new Character(s.charAt(0));
    }

    case Types.VARCHAR: {
      return rs.getString(param);
    }

    case Types.DATE: {
      return rs.getDate(param);
    }

    case Types.TIME: {
      return rs.getTime(param);
    }

    case Types.TIMESTAMP: {
      return rs.getTimestamp(param);
    }

    case Types.VARBINARY: {
      return rs.getBytes(param);
    }

    case Types.LONGVARBINARY: {
      Object value = null;

      byte[] bytes = rs.getBytes(param);
      if (bytes == null || bytes.length == 0)
        value = null;
      else {
        try {
          value = container.deserializeObject(bytes);
        }
        catch (IOException ex) {
          throw new EJBException("Unable to deserialize object.", ex);
        }
        catch (ClassNotFoundException ex) {
          throw new EJBException("Unable to deserialize object.", ex);
        }
      }
      return value;
    }

    default:
      throw new RuntimeException("Unsupported JDBC type: " + jdbcType);
    }
  }
}
