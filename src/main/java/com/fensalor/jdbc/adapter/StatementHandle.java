package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.server.Config;
import com.fensalor.util.Sequence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * User facing Statement handle object.
 */
public class StatementHandle extends Sequence.Entry<StatementHandle> implements Statement {
////constants for handle flags////
    static final int PLAIN_STATEMENT = 0x00;
    /**
     * StatementPool.get compares the whole flags value, so a pooled statement is reused only for a
     * request of exactly the same kind.
     */
    static final int PREPARED_STATEMENT = 0x01;
    static final int CALLABLE_STATEMENT = 0x02;

    static final int NON_CACHED = 0xFFFF;

    JdbcManagedConnection mc;
    ConnectionHandle con;
    java.sql.Statement stmt;
    ResultSetHandle currentResultSet;

    String query;
    String dsName;
    int flags;

    boolean closed = false;
    protected boolean poolable = false;
    boolean closeOnCompletion = false;

    StatementHandle(JdbcManagedConnection mc, ConnectionHandle con,
        Statement stmt, String sql, int flags) {
	// The assert runs only when assertions are enabled. Without them, a null mc still fails below
	// when the data source name is read.
	assert (mc != null && con != null && stmt != null);
	this.mc = mc;
        this.con = con;
        this.stmt = stmt;
	this.query = sql;
	this.flags = flags;
	// The data source name is captured once for trace output, so tracing does not depend on mc,
	// which invalidate() later sets to null.
	this.dsName = mc.mcf.getResource().getName();
    }

    /**
     * Restores the driver statement to the JDBC defaults before it is handed out again: no
     * field-size or row limit, escape processing on, forward fetch direction, and a driver-chosen
     * fetch size. A reused statement therefore does not carry over the previous user's settings.
     */
    void reset() {
	// The handle is reopened first, so it is usable even if one of the setters below fails.
	closed = false;
	closeOnCompletion = false;

	try {
	    stmt.setMaxFieldSize(0);
	    stmt.setMaxRows(0);
	    stmt.setEscapeProcessing(true);
	    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
	    stmt.setFetchSize(0);
	} catch (SQLException e) {}
    }

    /**
     * Returns the physical driver statement without the closed and transaction checks. It is null
     * after invalidate(), or after close() when the managed connection did not keep the statement.
     */
    public final Statement getActualStatement() {
	return stmt;
    }

	public String getCharsetFixup(){
		return this.mc.getCharsetFixup();
	}

    /**
     * Every execute-style method follows one pattern. It checks state, delegates to the driver,
     * marks the connection handle for closing on any SQLException, and in finally traces the
     * elapsed time and the exception, so failed calls are traced as well.
     */
    public ResultSet executeQuery(String sql) throws SQLException {

	long startTime = 0;
	// The clock is read only while tracing is on, and the trace in finally checks the flag again.
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;
	try {
	    checkState();
	    java.sql.ResultSet jdbcRS = stmt.executeQuery(sql);
	    ResultSetHandle rs = new ResultSetHandle(mc, this, jdbcRS);
	    // Only the most recent result set is tracked; close() closes only this one.
	    currentResultSet = rs;
	    return rs;
	} catch (SQLException e) {
		// Any driver failure sets markMustClose on the owning connection handle. The same marking
		// is repeated in each delegating method below.
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.executeQuery(String sql)",
				 dsName, System.identityHashCode(con), startTime,
				 ex, sql, null);
	    }
	}
    }

    // deregister result set.  It has already been closed.
    boolean resultSetClosed(ResultSetHandle rs) throws SQLException {
	// Compared by identity, so closing an older result set after a newer one has replaced it
	// leaves the current one registered. The result is always false.
	if (currentResultSet == rs) {
	    currentResultSet = null;
	    if (closeOnCompletion) {
		close();
	    }
	}
	return false;
    }

    public int executeUpdate(String sql) throws SQLException {

	int updateCount = 0;
	// Here the clock is read even when tracing is off.
	long startTime = System.currentTimeMillis();
	SQLException ex = null;

	try {
	    checkState();
	    updateCount = stmt.executeUpdate(sql);
		return updateCount;
	} catch (SQLException e) {
		con.markMustClose = true;
  	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.executeUpdate(String sql)",
				 dsName, System.identityHashCode(con), startTime,
				 ex, sql, "(Update count: " + updateCount + ") ");
	    }
	}
    }

    public void close() throws SQLException {
	// Repeated close() calls do nothing.
	if (closed) {
	    return;
	}

	// The current result set is closed through its driver object before the statement is released.
	// A statement the managed connection keeps therefore has no open cursor when it is next used.
	ResultSet rs;
	if (currentResultSet != null) {
	    rs = currentResultSet.getActualResultSet();
	    if (rs != null) {
		rs.close();
	    }
	    currentResultSet = null;
	}

	// When statementClosed returns true, the managed connection retains the physical statement, so
	// it must stay open. Only otherwise is the driver statement closed and the reference dropped.
	if (mc.statementClosed(this)) {
	    // the managed connection keeps the physical statement
	} else {
	    stmt.close();
	    stmt = null;
	}
	// closed is set only after the steps above succeed. If closing the result set or the driver
	// statement throws, the handle stays open, and a later close() tries again.
	closed = true;
    }

    /**
     * Discards the handle for good. The driver statement is closed and the references are cleared,
     * so any later call fails in checkState with "Statement closed". A failure while closing is
     * not thrown; it only marks the connection handle for closing.
     */
    void invalidate() {
	try {
	    stmt.close();
	} catch (Exception ex) {
		con.markMustClose = true;
	}
	closed = true;
	mc = null;
	stmt = null;
	currentResultSet = null;
    }

    /**
     * Check for statement closure.
     * @throws SQLException
     */
    protected void checkState() throws SQLException {
	// Every delegating method runs this check first: closure first, then the transaction state.
	if (closed) {
            throw new SQLException("Statement closed");
	}

	checkTransactionState();
    }

    /**
     * Refuses access only when the current transaction reports STATUS_NO_TRANSACTION. When no
     * transaction is bound, t is null and s stays STATUS_ACTIVE, so work outside a transaction is
     * allowed.
     */
    private void checkTransactionState() throws SQLException{
	Transaction t;
	int s = Status.STATUS_ACTIVE;
	try{
		t = Config.getTransactionManager().getTransaction();
		if(t != null){
	        	s = t.getStatus();
		}
	}catch (SystemException e) {
		// A SystemException from the transaction manager is rethrown as an SQLException with the
		// original as its cause, and the connection is marked for closing.
		con.markMustClose = true;
		SQLException se = new SQLException(e.getMessage());
		se.initCause(e);
		throw se;
    	}
    	if (s == Status.STATUS_NO_TRANSACTION) {
		throw new SQLException("The transaction is no longer active, No " +
		    "further JDBC access is allowed within this transaction.");
    	}
    }

    public int getMaxFieldSize() throws SQLException {
	checkState();
	try {
            return stmt.getMaxFieldSize();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void setMaxFieldSize(int max) throws SQLException {
	checkState();
	try {
            stmt.setMaxFieldSize(max);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public int getMaxRows() throws SQLException {
	checkState();
	try {
            return stmt.getMaxRows();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void setMaxRows(int max) throws SQLException {
	checkState();
	try {
            stmt.setMaxRows(max);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
	checkState();
	try {
            stmt.setEscapeProcessing(enable);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public int getQueryTimeout() throws SQLException{
	checkState();
	try {
            return stmt.getQueryTimeout();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void setQueryTimeout(int second) throws SQLException{
	checkState();
	try {
            stmt.setQueryTimeout(second);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void cancel() throws SQLException{
	checkState();
	try {
            stmt.cancel();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public SQLWarning getWarnings() throws SQLException{
	checkState();
	try {
            return stmt.getWarnings();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void clearWarnings() throws SQLException{
	checkState();
	try {
            stmt.clearWarnings();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void setCursorName(String name) throws SQLException{
	checkState();
	try {
            stmt.setCursorName(name);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public boolean execute(String sql) throws SQLException{

	boolean returnVal = false;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;
	try {
	    checkState();
	    returnVal = stmt.execute(sql);
	    return returnVal;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.execute(String sql)",
				 dsName, System.identityHashCode(con), startTime,
				 ex, sql, "Return ResultSet: " + returnVal);
	    }
	}
    }

    /**
     * Each call wraps the driver's current result in a new ResultSetHandle and makes it the
     * current one. A null driver result returns null and leaves currentResultSet unchanged.
     */
    public ResultSet getResultSet() throws SQLException{
	checkState();
        // Unlike the other delegating methods, a failure here propagates without marking the
        // connection.
        java.sql.ResultSet jdbcRS = stmt.getResultSet();
	if (jdbcRS == null) {
            return null;
	} else {
            ResultSetHandle rs = new ResultSetHandle(mc, this, jdbcRS);
	    currentResultSet = rs;
            return rs;
        }
    }

    public int getUpdateCount() throws SQLException{
	checkState();
	try {
            return stmt.getUpdateCount();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public boolean getMoreResults() throws SQLException{
	checkState();
	try {
            return stmt.getMoreResults();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void setFetchDirection( int direction) throws SQLException{
	checkState();
	try {
            stmt.setFetchDirection(direction);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public int getFetchDirection() throws SQLException{
	checkState();
	try {
            return stmt.getFetchDirection();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void setFetchSize(int rows) throws SQLException {
	checkState();
	try {
            stmt.setFetchSize(rows);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public int getFetchSize() throws SQLException{
	checkState();
	try {
            return stmt.getFetchSize();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public int getResultSetConcurrency() throws SQLException{
	checkState();
	try {
            return stmt.getResultSetConcurrency();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public int getResultSetType() throws SQLException{
	checkState();
	try {
            return stmt.getResultSetType();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    public void addBatch(String sql) throws SQLException{

	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;

	try {
	    checkState();
	    stmt.addBatch(sql);
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.addBatch(String sql)",dsName, 
		    System.identityHashCode(con), startTime,ex, sql, null,false);
	    }
	}
    }

    public void clearBatch() throws SQLException{
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;
	try {
	    checkState();
	    stmt.clearBatch();
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.clearBatch()",dsName, 
				 System.identityHashCode(con), startTime, ex, null, null,false);
	    }
	}
    }

    /**
     * If the batch fails, returnValues stays null, so the trace shows empty update counts.
     */
    public int[] executeBatch() throws SQLException{
	int[] returnValues = null;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;

	try {
	    checkState();
	    returnValues = stmt.executeBatch();
	    return returnValues;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.executeBatch()",dsName, System.identityHashCode(con),
				 startTime, ex, null, "Update counts: (" + concatArray(returnValues) + ") ");
	    }
	}
    }

    /**
     * Joins the values with ", " and no trailing separator; for example, {3, 0, 1} gives "3, 0,
     * 1". Null gives "" and an empty array gives "".
     */
    private String concatArray(int[] values) {
	if(values == null) {
	    return "";
	}
	StringBuffer sb = new StringBuffer();
	for(int i = 0; i < values.length; i++) {
	    sb.append(values[i] + ((i == (values.length -1)) ? "" : ", "));
	}
	return sb.toString();
    }

    /**
     * Same joining for names; for example, {"ID", "CODE"} gives "ID, CODE", and null gives "".
     */
    private String concatArray(String[] values) {
	if(values == null) {
	    return "";
	}
	StringBuffer sb = new StringBuffer();
	for(int i = 0; i < values.length; i++) {
	    sb.append(values[i] + ((i == (values.length -1)) ? "" : ", "));
	}
	return sb.toString();
    }

    /**
    * Retrieves the <code>Connection</code> object
    * that produced this <code>Statement</code> object.
    *
    * @return the connection that produced this statement
    * @throws SQLException if a database access error occurs
    */
    public Connection getConnection() throws SQLException {
	// Returns the ConnectionHandle rather than the physical connection, and does so without a
	// closed check.
	return con;
    }

    /**
     *Moves to this <code>Statement</code> object's next result, returns      * <code>true</code> if it is a <code>ResultSet</code> object, and      * implicitly closes any current <code>ResultSet</code>      * object(s) obtained with the method <code>getResultSet</code>.
     * <p>      *      * There are no more results when the following is true:
     * <PRE>
     *      *         <code>// stmt is a Statement object
     *      *              ((stmt.getMoreResults() == false) && (stmt.getUpdateCount() == -1))</code>
     * </PRE>     *      *
     * @param current one of the following <code>Statement</code>
     *        constants indicating what should happen to current
     *        <code>ResultSet</code> objects obtained using the method
     *        <code>getResultSet</code>:<code>Statement.CLOSE_CURRENT_RESULT</code>,
     *        <code>Statement.KEEP_CURRENT_RESULT</code>, or
     *        <code>Statement.CLOSE_ALL_RESULTS</code>
     * @return <code>true</code> if the next result is a <code>ResultSet</code>
     *         object; <code>false</code> if it is an update count or there are
     *         no more results
     * @throws SQLException if a database access error occurs
     * @see #execute
     */
    public boolean getMoreResults(int current) throws SQLException {
	checkState();
	try {
            return stmt.getMoreResults(current);
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    /**
     *Retrieves any auto-generated keys created as a result of executing this      * <code>Statement</code> object. If this <code>Statement</code> object did
     * not generate any keys, an empty <code>ResultSet</code>
     * object is returned.
     *
     * @return a <code>ResultSet</code> object containing the auto-generated key(s)
     * generated by the execution of this <code>Statement</code> object
     * @exception SQLException if a database access error occurs
     */
    public ResultSet getGeneratedKeys()	throws SQLException {
	checkState();
	try {
            return stmt.getGeneratedKeys();
	} catch (SQLException e) {
		con.markMustClose = true;
	    throw e;
	}
    }

    /**
     * Executes the given SQL statement, which may be an <code>INSERT</code>,
     * <code>UPDATE</code>, or <code>DELETE</code> statement or an
     * SQL statement that returns nothing, such as an SQL DDL statement.
     *
     * <p><B>Note:</B>This method cannot be called on a
     * <code>PreparedStatement</code> or <code>CallableStatement</code>.
     *
     * @param sql an SQL INSERT, UPDATE or DELETE statement or an SQL
     *       statement that returns nothing
     * @param autoGeneratedKeys a flag indicating whether auto-generated keys
     *      should be returned; one of
     *        <code>Statement.RETURN_GENERATED_KEYS</code> or
     *        <code>Statement.NO_GENERATED_KEYS</code>
     * @return either (1)the row count for SQL Data Manipulation Language (DML) statements
     *    or (2) 0 for SQL statements that return nothing
     * @exception SQLException if a database access error occurs
     */
    public int executeUpdate(String sql, int autoGeneratedKeys)
	throws SQLException {

	int updateCount = 0;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;

	try {
	    checkState();
	    updateCount = stmt.executeUpdate(sql, autoGeneratedKeys);
	    return updateCount;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.executeUpdate(String sql, int autoGeneratedKeys)",dsName, 
		    System.identityHashCode(con), startTime, ex, sql, "AutoGeneratedKeys: " + autoGeneratedKeys + " Update count: " + updateCount + "");
	    }
	}
    }

    /**
     * Executes the given SQL statement, which may be an <code>INSERT</code>,
     * <code>UPDATE</code>, or <code>DELETE</code> statement or an
     * SQL statement that returns nothing, such as an SQL DDL statement.
     *
     * <p><B>Note:</B>This method cannot be called on a
     * <code>PreparedStatement</code> or <code>CallableStatement</code>.
     *
     * @param sql an SQL INSERT, UPDATE or DELETE statement or an SQL
     *       statement that returns nothing
     * @param columnIndexes an array of the indexes of the columns in the
     *         inserted row that should be made available for retrieval by a
     *         call to the method <code>getGeneratedKeys</code>
     * @return either (1)the row count for SQL Data Manipulation Language (DML) statements
     *    or (2) 0 for SQL statements that return nothing
     * @exception SQLException if a database access error occurs
     */
    public int executeUpdate(String sql,int columnIndexes[])
	throws SQLException {

	int updateCount = 0;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;

	try {
	    checkState();
	    updateCount = stmt.executeUpdate(sql, columnIndexes);
	    return updateCount;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.executeUpdate(String sql, int columnIndexes[])",dsName, System.identityHashCode(con),
				 startTime, ex, sql, "ColumnIndexes: " + concatArray(columnIndexes) + " Update count: " + updateCount + "");
	    }
	}
    }

    /**
     * Executes the given SQL statement, which may be an <code>INSERT</code>,
     * <code>UPDATE</code>, or <code>DELETE</code> statement or an
     * SQL statement that returns nothing, such as an SQL DDL statement.
     *
     * <p><B>Note:</B>This method cannot be called on a
     * <code>PreparedStatement</code> or <code>CallableStatement</code>.
     *
     * @param sql an SQL INSERT, UPDATE or DELETE statement or an SQL
     *       statement that returns nothing
     * @param columnNames an array of the names of the columns in the
     *         inserted row that should be made available for retrieval by a
     *         call to the method <code>getGeneratedKeys</code>
     * @return either (1)the row count for SQL Data Manipulation Language (DML) statements
     *    or (2) 0 for SQL statements that return nothing
     * @exception SQLException if a database access error occurs
     */
    public int executeUpdate(String sql, String[] columnNames)
	throws SQLException {

	int updateCount = 0;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;

	try {
	    checkState();
	    updateCount = stmt.executeUpdate(sql, columnNames);
	    return updateCount;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.executeUpdate(String sql, String columnNames[])",dsName, System.identityHashCode(con), startTime,
				 ex, sql, "ColumnIndexes: " + concatArray(columnNames) + " Update count: " + updateCount + "");
	    }
	}
    }

    /**
     * Executes the given SQL statement, which may return multiple results,
     * and signals the driver that any auto-generated keys should be made
     * available for retrieval.
     * The driver will ignore this signal if the SQL statement
     * is not a <code>INSERT</code> statement.
     *
     * <P>In some (uncommon) situations, a single SQL statement may return
     * multiple result sets and/or update counts.  Normally you can ignore
     * this unless you are (1) executing a stored procedure that you know may
     * return multiple results or (2) you are dynamically executing an
     * unknown SQL string.  The  methods <code>execute</code>,
     *<code>getMoreResults</code>, <code>getResultSet</code>,
     * and <code>getUpdateCount</code> let you navigate through multiple
     * results.
     *
     * The <code>execute</code> method executes an SQL statement and indicates the
     * form of the first result.  You must call either the method
     * <code>getResultSet</code> or <code>getUpdateCount</code>
     *to retrieve the result; you must call <code>getMoreResults</code> to
     * move to any subsequent result(s).
     *
     * <p><B>Note:</B>This method cannot be called on a
     * <code>PreparedStatement</code> or <code>CallableStatement</code>.
     *
     * @param sql any SQL statement
     * @param autoGeneratedKeys a constant indicating whether auto-generated
     *        keys should be made available for retrieval using the method
     *        <code>getGeneratedKeys</code>; one of the following constants:
     *        <code>Statement.RETURN_GENERATED_KEYS</code> or
     *        <code>Statement.NO_GENERATED_KEYS</code>
     * @return <code>true</code if the first result is a <code>ResultSet</code>
     *         object; <code>false</code> if the first result is an update
     *         count or there is no result
     * @exception SQLException if a database access error occurs
     * @see #getResultSet
     * @see #getUpdateCount
     * @see #getMoreResults
     * @see #getGeneratedKeys
     */
    public boolean execute(String sql, int autoGeneratedKeys)
	throws SQLException {

	boolean returnVal = false;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;
	try {
	    checkState();
	    returnVal = stmt.execute(sql, autoGeneratedKeys);
	    return returnVal;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.execute(String sql, int autoGeneratedKeys)",dsName, System.identityHashCode(con), startTime,
				 ex, sql, "autoGeneratedKeys: " + autoGeneratedKeys + " Return ResultSet: " + returnVal);
	    }
	}
    }

    /**
     * Executes the given SQL statement, which may return multiple results,
     * and signals the driver that the
     * auto-generated keys indicated in the given array should be made available
     * for retrieval.   This array contains the indexes of the columns in the
     * target table that contain the auto-generated keys that should be made
     * available. The driver will ignore the array if the SQL statement
     * is not a <code>INSERT</code> statement.
     *
     * <P>In some (uncommon) situations, a single SQL statement may return
     * multiple result sets and/or update counts.  Normally you can ignore
     * this unless you are (1) executing a stored procedure that you know may
     * return multiple results or (2) you are dynamically executing an
     * unknown SQL string.  The  methods <code>execute</code>,
     *<code>getMoreResults</code>, <code>getResultSet</code>,
     * and <code>getUpdateCount</code> let you navigate through multiple
     * results.
     *
     * The <code>execute</code> method executes an SQL statement and indicates the
     * form of the first result.  You must call either the method
     * <code>getResultSet</code> or <code>getUpdateCount</code>
     *to retrieve the result; you must call <code>getMoreResults</code> to
     * move to any subsequent result(s).
     *
     * <p><B>Note:</B>This method cannot be called on a
     * <code>PreparedStatement</code> or <code>CallableStatement</code>.
     *
     * @param sql any SQL statement
     * @param columnIndexes an array of the indexes of the columns in the
     *         inserted row that should be made available for retrieval by a
     *         call to the method <code>getGeneratedKeys</code>
     * @return <code>true</code> if the first result is a <code>ResultSet</code>
     *          object; <code>false</code> if the first result is an update
     *          count or there is no result
     * @exception SQLException if a database access error occurs
     * @see #getResultSet
     * @see #getUpdateCount
     * @see #getMoreResults
     */
    public boolean execute(String sql,int columnIndexes[])
	throws SQLException {

	boolean returnVal = false;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;
	try {
	    checkState();
	    returnVal = stmt.execute(sql, columnIndexes);
	    return returnVal;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.execute(String sql, int columnIndexes[])",dsName, System.identityHashCode(con),
				 startTime, ex, sql, "ColumnIndexes: " + concatArray(columnIndexes) + " Return ResultSet: " + returnVal);
	    }
	}
    }

    /**
     * Executes the given SQL statement, which may return multiple results,
     * and signals the driver that the
     * auto-generated keys indicated in the given array should be made available
     * for retrieval.   This array contains the names of the columns in the
     * target table that contain the auto-generated keys that should be made
     * available. The driver will ignore the array if the SQL statement
     * is not a <code>INSERT</code> statement.
     *
     * <P>In some (uncommon) situations, a single SQL statement may return
     * multiple result sets and/or update counts.  Normally you can ignore
     * this unless you are (1) executing a stored procedure that you know may
     * return multiple results or (2) you are dynamically executing an
     * unknown SQL string.  The  methods <code>execute</code>,
     *<code>getMoreResults</code>, <code>getResultSet</code>,
     * and <code>getUpdateCount</code> let you navigate through multiple
     * results.
     *
     * The <code>execute</code> method executes an SQL statement and indicates the
     * form of the first result.  You must call either the method
     * <code>getResultSet</code> or <code>getUpdateCount</code>
     *to retrieve the result; you must call <code>getMoreResults</code> to
     * move to any subsequent result(s).
     *
     * <p><B>Note:</B>This method cannot be called on a
     * <code>PreparedStatement</code> or <code>CallableStatement</code>.
     *
     * @param sql any SQL statement
     * @param columnNames an array of the names of the columns in the inserted
     *         row that should be made available for retrieval by a call to the
     *         method <code>getGeneratedKeys</code>
     * @return <code>true</code> if the next result is a <code>ResultSet</code>
     *         object; <code>false</code> if it is an update count or there
     *         are no more results
     * @exception SQLException if a database access error occurs
     * @see #getResultSet
     * @see #getUpdateCount
     * @see #getMoreResults
     * @see #getGeneratedKeys
     */
    public boolean execute(String sql, String[] columnNames)
	throws SQLException {

	boolean returnVal = false;
	long startTime = 0;
	if(JDBCTracer.tracing) {
	    startTime = System.currentTimeMillis();
	}
	SQLException ex = null;
	try {
	    checkState();
	    returnVal = stmt.execute(sql, columnNames);
	    return returnVal;
	} catch (SQLException e) {
		con.markMustClose = true;
	    ex = e;
	    throw e;
	} finally {
	    if(JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "Statement.execute(String sql, String columnNames[])",dsName, System.identityHashCode(con),
				 startTime, ex, sql, "ColumnNames: " + concatArray(columnNames) + " Return ResultSet: " + returnVal);
	    }
	}
    }

    /**
     * Retrieves  the result set holdability for <code>ResultSet</code> objects 
     * generated by this <code>Statement</code> object 
     *
     * @return either the following: 
     *<pre><code> 
     *     ResultSet.HOLD_CURSORS_OVER_COMMIT 
     *     
     * </code> Or
     * <code> 
     * 
     *     ResultSet.CLOSE_CURSORS_AT_COMMIT 
     *       
     * </code></pre>
     *
     * @exception SQLException if a database access error occurs 
     */
    public int getResultSetHoldability()
	throws SQLException {
	checkState();
	// Failures here propagate without marking the connection.
	return stmt.getResultSetHoldability();
    }

   /**
     * Retrieves  the closed status 
     *
     * @return boolean value indicating 
     * <code>Statement</code> is closed by client or 
     * by connection recycle.
     *
     * @exception SQLException if a database access error occurs 
     */
	 public boolean isClosed() throws SQLException{
		// A handle closed by close() or invalidate() reports closed without touching stmt, which
		// may be null by then. Otherwise the driver statement's own state decides.
		if(closed){
		    return true;
		}
		return stmt.isClosed();

	}

	/**
	 * Retrieves  the poolable status 
	 *
	 * @return boolean value indicating 
	 * <code>Statement</code> is poolable. 
	 *
	 * @exception SQLException if a database access error occurs 
	 */
	public boolean isPoolable() throws SQLException{
		// The value comes from the handle's own field, not from the driver.
		checkState();
		return poolable;
	}

   /**
     * Sets hint to the JDBC Driver  
     *
     * @param poolable indicates its 
     * wish of making the 
     * <code>Statement</code> poolable. 
     *
     * @exception SQLException if a database access error occurs 
     */
	 public void setPoolable(boolean poolable) throws SQLException {
		checkState();
		// The flag is always recorded on the handle. It is passed to the driver only when the
		// resource's statement driver pooling setting is on.
		this.poolable = poolable;
		if(mc.mcf.resource.getStatementDriverPooling()){
            stmt.setPoolable(poolable);
		}
	 }

	/**
	 * Kept on the handle, not passed to the driver, so a cached statement is only released to
	 * the cache when its result set closes.
	 */
	public void closeOnCompletion() throws SQLException {
		checkState();
		closeOnCompletion = true;
	}

	public boolean isCloseOnCompletion() throws SQLException {
		checkState();
		return closeOnCompletion;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		checkState();
		boolean result;
		// Interfaces the handle itself implements are answered by the handle. Any other interface
		// is referred to the driver statement, so unwrap can expose the physical statement.
		if(iface.isInstance(this)){
			result = true;
		} else {
			result = stmt.isWrapperFor(iface); 
		}
		return result;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException{
		checkState();
		T result;
		if(iface.isInstance(this)){
			result = iface.cast(this);
		} else { 
			result = stmt.unwrap(iface); 
		}
		return result;
	}

}
