package com.fensalor.jdbc.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.resource.ResourceException;

/**
 * JDBC 3.0 connection validation.
 */
public class Jdbc30ConnectionValidation
    implements ConnectionValidation
{
    private JdbcManagedConnection mc;
    private JdbcManagedConnectionFactory mcf;

    /**
     * Creates a jdbc 3.0 connection validation instance.
     */
    public Jdbc30ConnectionValidation(JdbcManagedConnection mc,
                                      JdbcManagedConnectionFactory mcf)
    {
        this.mc = mc;
        this.mcf = mcf;
    }
    
    /**
     * Returns true if a jdbc connection is valid.
     *
     * @return boolean True if the jdbc connection is valid
     * @throws SQLException
     */
    public boolean isValid()
        throws SQLException, ResourceException
    {
        // connection validation need not modify any dynamic settings of the
        // connection such as autoCommit and transaction isolation
        Connection jdbcCon = mc.getJdbcConnection();
		// The statement is created even when there is no test command, so reaching this point
		// already exercises the connection.
		Statement stmt = jdbcCon.createStatement();
        String testCmd = mcf.getTestCommand();
        // With a null test command the connection is reported valid once a statement can be
        // created; any SQLException propagates instead of returning false.
        if (testCmd != null) {
            ResultSet rs = stmt.executeQuery(testCmd);
		    rs.close();
        }
		// The statement is not closed if the query throws.
		stmt.close();
        return true;
    }
}
