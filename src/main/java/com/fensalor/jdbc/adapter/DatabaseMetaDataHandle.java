/*
 * Wraps a driver's DatabaseMetaData so that each call goes to the driver's object, while every
 * non-null ResultSet the driver returns is handed back inside a ResultSetHandle tied to the
 * managed connection. Methods that return scalars or strings pass the driver's answer straight
 * through. Methods that return a ResultSet follow one path: call the driver, return null
 * unchanged, take the Statement behind the driver's result, rebuild it as the matching
 * StatementHandle subclass with a flag word from getStmtFlags, and wrap both in a ResultSetHandle.
 * The three references set by the constructor are the only state, and no code in this class
 * reassigns them. getConnection returns the connection handle rather than the driver's connection,
 * and the wrapper checks answer for this object before asking the driver.
 */
package com.fensalor.jdbc.adapter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Because the class implements DatabaseMetaData directly, it must supply a body for every
 * interface method; each body below either forwards to the driver's object or forwards and then
 * wraps the returned ResultSet.
 */
public class DatabaseMetaDataHandle implements DatabaseMetaData
{
    /**
     * The driver's metadata object that every method forwards to; a null here surfaces as a
     * NullPointerException on the first forwarded call, because the constructor does not check it.
     */
    private DatabaseMetaData metaData;

    /**
     * Managed connection handed to every ResultSetHandle and StatementHandle built here, so
     * wrapped results are tied to the same managed connection that produced this metadata.
     */
    private JdbcManagedConnection mc;

    /**
     * Connection handle returned by getConnection and passed to each StatementHandle, so callers
     * that navigate from a metadata result back to its statement or connection reach handles, not
     * the driver's own objects.
     */
    private ConnectionHandle con;

    /**
     * Only stores the three references; nothing is copied or validated, so the caller must keep
     * the driver metadata and connection alive for as long as this handle is in use.
     */
    public DatabaseMetaDataHandle(DatabaseMetaData metaData, JdbcManagedConnection mc, ConnectionHandle con)
    {
        this.metaData = metaData;
        this.mc = mc;
        this.con = con;
    }

    /**
     * Boolean capability queries like this one return the driver's value unchanged and let any
     * SQLException propagate as is; nothing is cached, so every call reaches the driver again.
     */
    public boolean allProceduresAreCallable() throws SQLException
    {
        return this.metaData.allProceduresAreCallable();
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        return this.metaData.allTablesAreSelectable();
    }

    public boolean dataDefinitionCausesTransactionCommit()
            throws SQLException
    {
        return this.metaData.dataDefinitionCausesTransactionCommit();
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return this.metaData.dataDefinitionIgnoredInTransactions();
    }

    /**
     * The type argument, a ResultSet type constant, is forwarded without range checking; an
     * unsupported value is left for the driver to reject or answer.
     */
    public boolean deletesAreDetected(int type) throws SQLException
    {
        return this.metaData.deletesAreDetected(type);
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        return this.metaData.doesMaxRowSizeIncludeBlobs();
    }

    /**
     * Each pattern argument, null included, goes to the driver unchanged; the driver's result is
     * then rewrapped so the caller only ever sees a ResultSetHandle or null.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern,
            String typeNamePattern, String attributeNamePattern)
            throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getAttributes(catalog,
                schemaPattern, typeNamePattern, attributeNamePattern);
        // A null result is returned as null rather than wrapped, so callers must check for null
        // just as they would with the driver's metadata directly.
        if (jdbcRS == null)
            return null;

        // Drivers may answer null here for result sets produced by metadata calls;
        // createStatementHandle turns that into a null statement handle rather than failing.
        Statement jdbcStmt = jdbcRS.getStatement();
        // The statement is wrapped before the result set because ResultSetHandle takes the
        // statement handle as a constructor argument.
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * Rebuilds the driver's statement as a handle of the narrowest matching kind, with a flag word
     * describing its result-set type, concurrency and holdability. Returns null for a null
     * statement, and any SQLException from reading the type or concurrency reaches the metadata
     * method's caller.
     */
    private StatementHandle createStatementHandle(Statement jdbcStmt)
            throws SQLException
    {
        // Short-circuits before any getter is called on the statement, which would otherwise throw
        // a NullPointerException.
        if (jdbcStmt == null)
            return null;

        // Default used when the driver cannot report holdability; it maps to the 8192 bit in
        // getStmtFlags.
        int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
        // Catching Throwable rather than SQLException also covers errors such as
        // AbstractMethodError or UnsupportedOperationException, so a driver lacking this getter
        // still yields a handle.
        try
        {
            holdability = jdbcStmt.getResultSetHoldability();
        }
        catch (Throwable tt) {
            // keep the default when the driver cannot report holdability
        }

        // The statement kind is always passed as PLAIN_STATEMENT here, whichever handle subclass
        // is chosen below, so the kind bits in the flag word come only from how that constant
        // matches the first switch in getStmtFlags.
        int flags = getStmtFlags(StatementHandle.PLAIN_STATEMENT, jdbcStmt.getResultSetType(),
                jdbcStmt.getResultSetConcurrency(), holdability);

        StatementHandle stmt = null;
        // CallableStatement extends PreparedStatement, so it must be tested first; with the order
        // reversed, a callable statement would be wrapped as a PreparedStatementHandle.
        if ((jdbcStmt instanceof CallableStatement))
            stmt = new CallableStatementHandle(this.mc, this.con,
                    (CallableStatement) jdbcStmt, null, flags);
        else if ((jdbcStmt instanceof PreparedStatement))
            stmt = new PreparedStatementHandle(this.mc, this.con,
                    (PreparedStatement) jdbcStmt, null, flags);
        else {
            // Reached for any statement that is neither callable nor prepared, which is the usual
            // case for a statement behind a metadata result.
            stmt = new StatementHandle(this.mc, this.con, jdbcStmt, null, flags);
        }

        return stmt;
    }

    /**
     * Builds a bit mask by OR-ing one bit group per argument: statement kind, result-set type (16,
     * 32 or 48), concurrency (256 or 512) and holdability (4096 or 8192). Any value not matched by
     * its switch adds nothing, so unknown codes leave that group at zero instead of failing.
     */
    private static final int getStmtFlags(int statementType,
            int resultSetType, int resultSetConcurrency,
            int resultSetHoldability)
    {
        int flags = 0;

        // Only PREPARED_STATEMENT and CALLABLE_STATEMENT add their own constant to the mask; every
        // other kind, and PLAIN_STATEMENT unless it equals one of those, contributes no bits.
        switch (statementType)
        {
        case StatementHandle.PREPARED_STATEMENT:
            flags |= StatementHandle.PREPARED_STATEMENT;
            break;
        // The last case needs no break because no case follows it; the same holds for the final
        // case of each switch below.
        case StatementHandle.CALLABLE_STATEMENT:
            flags |= StatementHandle.CALLABLE_STATEMENT;
        }

        // 48 is 16 plus 32, so scroll-sensitive sets both type bits; a reader of the mask must
        // compare the two bits together, since testing 16 alone matches both forward-only and
        // scroll-sensitive.
        switch (resultSetType)
        {
        case ResultSet.TYPE_FORWARD_ONLY:
            flags |= 16;
            break;
        case ResultSet.TYPE_SCROLL_INSENSITIVE:
            flags |= 32;
            break;
        case ResultSet.TYPE_SCROLL_SENSITIVE:
            flags |= 48;
        }

        // The concurrency bits, 256 and 512, are disjoint, so exactly one is set for a recognised
        // value and neither for any other value.
        switch (resultSetConcurrency)
        {
        case ResultSet.CONCUR_READ_ONLY:
            flags |= 256;
            break;
        case ResultSet.CONCUR_UPDATABLE:
            flags |= 512;
        }

        // The holdability bits, 4096 and 8192, are disjoint; when the driver could not report
        // holdability, createStatementHandle supplies the close-at-commit default and 8192 is set.
        switch (resultSetHoldability)
        {
        case ResultSet.HOLD_CURSORS_OVER_COMMIT:
            flags |= 4096;
            break;
        case ResultSet.CLOSE_CURSORS_AT_COMMIT:
            flags |= 8192;
        }

        // Worked example: forward-only, read-only, close-at-commit, with a kind that matches
        // neither case, gives 16 + 256 + 8192 = 8464; the same statement holding cursors over
        // commit gives 16 + 256 + 4096 = 4368.
        return flags;
    }

    /**
     * The scope and nullable arguments go to the driver unchanged; the wrapping steps match
     * getAttributes, including the null pass-through.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema,
            String table, int scope, boolean nullable) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getBestRowIdentifier(catalog,
                schema, table, scope, nullable);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public String getCatalogSeparator() throws SQLException
    {
        return this.metaData.getCatalogSeparator();
    }

    public String getCatalogTerm() throws SQLException
    {
        return this.metaData.getCatalogTerm();
    }

    /**
     * Takes no filter, so the driver decides which catalogs appear; only the wrapping is added
     * here.
     */
    public ResultSet getCatalogs() throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getCatalogs();
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * The result follows the same null-check, statement-unwrap and handle-wrap path as the other
     * result-set methods in this class.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema,
            String table, String columnNamePattern) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getColumnPrivileges(catalog,
                schema, table, columnNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * Probably the most frequent metadata call; each call creates a new StatementHandle and
     * ResultSetHandle, so nothing is shared between two results obtained here.
     */
    public ResultSet getColumns(String catalog, String schemaPattern,
            String tableNamePattern, String columnNamePattern)
            throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getColumns(catalog, schemaPattern,
                tableNamePattern, columnNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * Forwarded like getColumns; a driver that does not implement pseudo columns raises its own
     * exception, which passes through unchanged.
     */
    public ResultSet getPseudoColumns(String catalog, String schemaPattern,
            String tableNamePattern, String columnNamePattern)
            throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getPseudoColumns(catalog, schemaPattern,
                tableNamePattern, columnNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        return this.metaData.generatedKeyAlwaysReturned();
    }

    /**
     * Returns the stored connection handle, not the driver's Connection, so code that walks from
     * metadata back to the connection stays on the wrapped side.
     */
    public Connection getConnection() throws SQLException
    {
        return this.con;
    }

    /**
     * The six arguments go to the driver in their original order; getCrossReference is the only
     * result-set method here whose arguments describe two tables.
     */
    public ResultSet getCrossReference(String primaryCatalog,
            String primarySchema, String primaryTable, String foreignCatalog,
            String foreignSchema, String foreignTable) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getCrossReference(primaryCatalog,
                primarySchema, primaryTable, foreignCatalog, foreignSchema,
                foreignTable);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public int getDatabaseMajorVersion() throws SQLException
    {
        return this.metaData.getDatabaseMajorVersion();
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        return this.metaData.getDatabaseMinorVersion();
    }

    public String getDatabaseProductName() throws SQLException
    {
        return this.metaData.getDatabaseProductName();
    }

    public String getDatabaseProductVersion() throws SQLException
    {
        return this.metaData.getDatabaseProductVersion();
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        return this.metaData.getDefaultTransactionIsolation();
    }

    /**
     * Declared without throws to match the interface, so the driver's call cannot surface a
     * checked SQLException here; only unchecked exceptions can escape.
     */
    public int getDriverMajorVersion()
    {
        return this.metaData.getDriverMajorVersion();
    }

    public int getDriverMinorVersion()
    {
        return this.metaData.getDriverMinorVersion();
    }

    public String getDriverName() throws SQLException
    {
        return this.metaData.getDriverName();
    }

    public String getDriverVersion() throws SQLException
    {
        return this.metaData.getDriverVersion();
    }

    /**
     * Same wrapping as getImportedKeys; the two differ only in which driver method supplies the
     * rows.
     */
    public ResultSet getExportedKeys(String catalog, String schema,
            String table) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getExportedKeys(catalog, schema,
                table);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public String getExtraNameCharacters() throws SQLException
    {
        return this.metaData.getExtraNameCharacters();
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        return this.metaData.getIdentifierQuoteString();
    }

    /**
     * A null result is returned as null, and a non-null result is always wrapped, even when the
     * driver supplies no statement behind it.
     */
    public ResultSet getImportedKeys(String catalog, String schema,
            String table) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getImportedKeys(catalog, schema,
                table);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * The unique and approximate flags are forwarded unchanged; the wrapping steps are identical
     * to the other result-set methods.
     */
    public ResultSet getIndexInfo(String catalog, String schema,
            String table, boolean unique, boolean approximate)
            throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getIndexInfo(catalog, schema, table,
                unique, approximate);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public int getJDBCMajorVersion() throws SQLException
    {
        return this.metaData.getJDBCMajorVersion();
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        return this.metaData.getJDBCMinorVersion();
    }

    public int getMaxBinaryLiteralLength() throws SQLException
    {
        return this.metaData.getMaxBinaryLiteralLength();
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        return this.metaData.getMaxCatalogNameLength();
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        return this.metaData.getMaxCharLiteralLength();
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        return this.metaData.getMaxColumnNameLength();
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return this.metaData.getMaxColumnsInGroupBy();
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        return this.metaData.getMaxColumnsInIndex();
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return this.metaData.getMaxColumnsInOrderBy();
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        return this.metaData.getMaxColumnsInSelect();
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        return this.metaData.getMaxColumnsInTable();
    }

    public int getMaxConnections() throws SQLException
    {
        return this.metaData.getMaxConnections();
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        return this.metaData.getMaxCursorNameLength();
    }

    public int getMaxIndexLength() throws SQLException
    {
        return this.metaData.getMaxIndexLength();
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        return this.metaData.getMaxProcedureNameLength();
    }

    public int getMaxRowSize() throws SQLException
    {
        return this.metaData.getMaxRowSize();
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        return this.metaData.getMaxSchemaNameLength();
    }

    public int getMaxStatementLength() throws SQLException
    {
        return this.metaData.getMaxStatementLength();
    }

    public int getMaxStatements() throws SQLException
    {
        return this.metaData.getMaxStatements();
    }

    public int getMaxTableNameLength() throws SQLException
    {
        return this.metaData.getMaxTableNameLength();
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        return this.metaData.getMaxTablesInSelect();
    }

    public int getMaxUserNameLength() throws SQLException
    {
        return this.metaData.getMaxUserNameLength();
    }

    public String getNumericFunctions() throws SQLException
    {
        return this.metaData.getNumericFunctions();
    }

    /**
     * The catalog, schema and table are forwarded as given, null included; the wrapper adds no
     * defaulting.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema,
            String table) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getPrimaryKeys(catalog, schema, table);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * The column rows come back inside a ResultSetHandle, and a driver failure before that point
     * propagates without any handle being created.
     */
    public ResultSet getProcedureColumns(String catalog,
            String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getProcedureColumns(catalog,
                schemaPattern, procedureNamePattern, columnNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public String getProcedureTerm() throws SQLException
    {
        return this.metaData.getProcedureTerm();
    }

    /**
     * Each call builds fresh handles around the driver's result; closing one returned result does
     * not affect another.
     */
    public ResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getProcedures(catalog, schemaPattern,
                procedureNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public int getResultSetHoldability() throws SQLException
    {
        return this.metaData.getResultSetHoldability();
    }

    public String getSQLKeywords() throws SQLException
    {
        return this.metaData.getSQLKeywords();
    }

    public int getSQLStateType() throws SQLException
    {
        return this.metaData.getSQLStateType();
    }

    public String getSchemaTerm() throws SQLException
    {
        return this.metaData.getSchemaTerm();
    }

    /**
     * This no-argument overload and the two-argument one near the end of the class share the same
     * wrapping steps but call different driver methods.
     */
    public ResultSet getSchemas() throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getSchemas();
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public String getSearchStringEscape() throws SQLException
    {
        return this.metaData.getSearchStringEscape();
    }

    public String getStringFunctions() throws SQLException
    {
        return this.metaData.getStringFunctions();
    }

    /**
     * Same path as getSuperTypes; the handle subclass depends only on the runtime type of the
     * driver's statement.
     */
    public ResultSet getSuperTables(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getSuperTables(catalog, schemaPattern,
                tableNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern,
            String typeNamePattern) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getSuperTypes(catalog, schemaPattern,
                typeNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public String getSystemFunctions() throws SQLException
    {
        return this.metaData.getSystemFunctions();
    }

    /**
     * The driver's statement behind this result is wrapped with the flag word getStmtFlags
     * computes from that statement's own settings.
     */
    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getTablePrivileges(catalog,
                schemaPattern, tableNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * Takes no filter; the returned table-type names are typically what callers pass in the types
     * array of getTables.
     */
    public ResultSet getTableTypes() throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getTableTypes();
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * The types array is handed to the driver as the same reference, not copied, so null or an
     * empty array means whatever the driver makes of it.
     */
    public ResultSet getTables(String catalog, String schemaPattern,
            String tableNamePattern, String[] types) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getTables(catalog, schemaPattern,
                tableNamePattern, types);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public String getTimeDateFunctions() throws SQLException
    {
        return this.metaData.getTimeDateFunctions();
    }

    /**
     * Wrapped like the other result-set methods; a driver that reports no statement for this
     * result still yields a ResultSetHandle, holding a null statement handle.
     */
    public ResultSet getTypeInfo() throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getTypeInfo();
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * The int array of type codes is forwarded as the same reference, so the driver sees exactly
     * what the caller passed.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern,
            String typeNamePattern, int[] types) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getUDTs(catalog, schemaPattern,
                typeNamePattern, types);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public String getURL() throws SQLException
    {
        return this.metaData.getURL();
    }

    public String getUserName() throws SQLException
    {
        return this.metaData.getUserName();
    }

    /**
     * The final result-set method in the driver's older metadata set; its wrapping is the same as
     * for getBestRowIdentifier.
     */
    public ResultSet getVersionColumns(String catalog, String schema,
            String table) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getVersionColumns(catalog, schema,
                table);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public boolean insertsAreDetected(int type) throws SQLException
    {
        return this.metaData.insertsAreDetected(type);
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        return this.metaData.isCatalogAtStart();
    }

    public boolean isReadOnly() throws SQLException
    {
        return this.metaData.isReadOnly();
    }

    public boolean locatorsUpdateCopy() throws SQLException
    {
        return this.metaData.locatorsUpdateCopy();
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        return this.metaData.nullPlusNonNullIsNull();
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return this.metaData.nullsAreSortedAtEnd();
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return this.metaData.nullsAreSortedAtStart();
    }

    public boolean nullsAreSortedHigh() throws SQLException
    {
        return this.metaData.nullsAreSortedHigh();
    }

    public boolean nullsAreSortedLow() throws SQLException
    {
        return this.metaData.nullsAreSortedLow();
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        return this.metaData.othersDeletesAreVisible(type);
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        return this.metaData.othersInsertsAreVisible(type);
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        return this.metaData.othersUpdatesAreVisible(type);
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        return this.metaData.ownDeletesAreVisible(type);
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        return this.metaData.ownInsertsAreVisible(type);
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        return this.metaData.ownUpdatesAreVisible(type);
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return this.metaData.storesLowerCaseIdentifiers();
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return this.metaData.storesLowerCaseQuotedIdentifiers();
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return this.metaData.storesMixedCaseIdentifiers();
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return this.metaData.storesMixedCaseQuotedIdentifiers();
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        return this.metaData.storesUpperCaseIdentifiers();
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        return this.metaData.storesUpperCaseQuotedIdentifiers();
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        return this.metaData.supportsANSI92EntryLevelSQL();
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return this.metaData.supportsANSI92FullSQL();
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return this.metaData.supportsANSI92IntermediateSQL();
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        return this.metaData.supportsAlterTableWithAddColumn();
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return this.metaData.supportsAlterTableWithDropColumn();
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        return this.metaData.supportsBatchUpdates();
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        return this.metaData.supportsCatalogsInDataManipulation();
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return this.metaData.supportsCatalogsInIndexDefinitions();
    }

    public boolean supportsCatalogsInPrivilegeDefinitions()
            throws SQLException
    {
        return this.metaData.supportsCatalogsInPrivilegeDefinitions();
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return this.metaData.supportsCatalogsInProcedureCalls();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return this.metaData.supportsCatalogsInTableDefinitions();
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        return this.metaData.supportsColumnAliasing();
    }

    public boolean supportsConvert() throws SQLException
    {
        return this.metaData.supportsConvert();
    }

    public boolean supportsConvert(int fromType, int toType)
            throws SQLException
    {
        return this.metaData.supportsConvert(fromType, toType);
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return this.metaData.supportsCoreSQLGrammar();
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        return this.metaData.supportsCorrelatedSubqueries();
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions()
            throws SQLException
    {
        return this.metaData
                .supportsDataDefinitionAndDataManipulationTransactions();
    }

    public boolean supportsDataManipulationTransactionsOnly()
            throws SQLException
    {
        return this.metaData.supportsDataManipulationTransactionsOnly();
    }

    public boolean supportsDifferentTableCorrelationNames()
            throws SQLException
    {
        return this.metaData.supportsDifferentTableCorrelationNames();
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return this.metaData.supportsExpressionsInOrderBy();
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return this.metaData.supportsExtendedSQLGrammar();
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        return this.metaData.supportsFullOuterJoins();
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        return this.metaData.supportsGetGeneratedKeys();
    }

    public boolean supportsGroupBy() throws SQLException
    {
        return this.metaData.supportsGroupBy();
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return this.metaData.supportsGroupByBeyondSelect();
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return this.metaData.supportsGroupByUnrelated();
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return this.metaData.supportsIntegrityEnhancementFacility();
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return this.metaData.supportsLikeEscapeClause();
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return this.metaData.supportsLimitedOuterJoins();
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        return this.metaData.supportsMinimumSQLGrammar();
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        return this.metaData.supportsMixedCaseIdentifiers();
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        return this.metaData.supportsMixedCaseQuotedIdentifiers();
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        return this.metaData.supportsMultipleOpenResults();
    }

    public boolean supportsMultipleResultSets() throws SQLException
    {
        return this.metaData.supportsMultipleResultSets();
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        return this.metaData.supportsMultipleTransactions();
    }

    public boolean supportsNamedParameters() throws SQLException
    {
        return this.metaData.supportsNamedParameters();
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        return this.metaData.supportsNonNullableColumns();
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        return this.metaData.supportsOpenCursorsAcrossCommit();
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return this.metaData.supportsOpenCursorsAcrossRollback();
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        return this.metaData.supportsOpenStatementsAcrossCommit();
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return this.metaData.supportsOpenStatementsAcrossRollback();
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return this.metaData.supportsOrderByUnrelated();
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        return this.metaData.supportsOuterJoins();
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        return this.metaData.supportsPositionedDelete();
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        return this.metaData.supportsPositionedUpdate();
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency)
            throws SQLException
    {
        return this.metaData.supportsResultSetConcurrency(type, concurrency);
    }

    public boolean supportsResultSetHoldability(int holdability)
            throws SQLException
    {
        return this.metaData.supportsResultSetHoldability(holdability);
    }

    public boolean supportsResultSetType(int type) throws SQLException
    {
        return this.metaData.supportsResultSetType(type);
    }

    public boolean supportsSavepoints() throws SQLException
    {
        return this.metaData.supportsSavepoints();
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        return this.metaData.supportsSchemasInDataManipulation();
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return this.metaData.supportsSchemasInIndexDefinitions();
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return this.metaData.supportsSchemasInPrivilegeDefinitions();
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return this.metaData.supportsSchemasInProcedureCalls();
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return this.metaData.supportsSchemasInTableDefinitions();
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        return this.metaData.supportsSelectForUpdate();
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        return this.metaData.supportsStatementPooling();
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return this.metaData.supportsStoredProcedures();
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        return this.metaData.supportsSubqueriesInComparisons();
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return this.metaData.supportsSubqueriesInExists();
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return this.metaData.supportsSubqueriesInIns();
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return this.metaData.supportsSubqueriesInQuantifieds();
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        return this.metaData.supportsTableCorrelationNames();
    }

    public boolean supportsTransactionIsolationLevel(int level)
            throws SQLException
    {
        return this.metaData.supportsTransactionIsolationLevel(level);
    }

    public boolean supportsTransactions() throws SQLException
    {
        return this.metaData.supportsTransactions();
    }

    public boolean supportsUnion() throws SQLException
    {
        return this.metaData.supportsUnion();
    }

    public boolean supportsUnionAll() throws SQLException
    {
        return this.metaData.supportsUnionAll();
    }

    public boolean updatesAreDetected(int type) throws SQLException
    {
        return this.metaData.updatesAreDetected(type);
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        return this.metaData.usesLocalFilePerTable();
    }

    public boolean usesLocalFiles() throws SQLException
    {
        return this.metaData.usesLocalFiles();
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        return this.metaData.autoCommitFailureClosesAllResultSets();
    }

    /**
     * Takes no arguments, but the result is still wrapped, so even client-info rows arrive as a
     * ResultSetHandle tied to the managed connection.
     */
    public ResultSet getClientInfoProperties() throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getClientInfoProperties();
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * Like getProcedureColumns, this forwards four arguments and wraps the result in the same way.
     */
    public ResultSet getFunctionColumns(String catalog, String schemaPattern,
            String functionNamePattern, String columnNamePattern)
            throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getFunctionColumns(catalog,
                schemaPattern, functionNamePattern, columnNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern,
            String functionNamePattern) throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getFunctions(catalog, schemaPattern,
                functionNamePattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    /**
     * The RowIdLifetime enum value is returned as is; only ResultSet results get wrapped in this
     * class.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        return this.metaData.getRowIdLifetime();
    }

    /**
     * A null catalog or pattern is forwarded unchanged, leaving its meaning to the driver.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern)
            throws SQLException
    {
        ResultSet jdbcRS = this.metaData.getSchemas(catalog, schemaPattern);
        if (jdbcRS == null)
            return null;

        Statement jdbcStmt = jdbcRS.getStatement();
        StatementHandle stmt = createStatementHandle(jdbcStmt);
        return new ResultSetHandle(this.mc, stmt, jdbcRS);
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return this.metaData.supportsStoredFunctionsUsingCallSyntax();
    }

    /**
     * Answers true for any interface this handle itself implements, such as DatabaseMetaData,
     * without asking the driver; only other types are checked against the driver's object. A null
     * iface throws a NullPointerException at isInstance.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        boolean result;
        if (iface.isInstance(this))
            result = true;
        else
            result = this.metaData.isWrapperFor(iface);

        return result;
    }

    /**
     * Returns this handle whenever it already satisfies iface, so unwrap(DatabaseMetaData.class)
     * yields the wrapper, never the driver's object. Only types the handle does not implement are
     * resolved by the driver, which throws SQLException if it cannot supply them.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        T result;
        // This check keeps unwrap consistent with isWrapperFor, since both test this object first
        // and defer to the driver only when that test fails.
        if (iface.isInstance(this))
            result = iface.cast(this);
        else
            result = this.metaData.unwrap(iface);

        return result;
    }
}
