package com.fensalor.jdbc.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.resource.ResourceException;

/**
 * JDBC 4.0 connection validation.
 */
public class Jdbc40ConnectionValidation
    implements ConnectionValidation
{
    private JdbcManagedConnection mc;
    private JdbcManagedConnectionFactory mcf;

    /**
     * Creates a jdbc 4.0 connection validation instance.
     */
    public Jdbc40ConnectionValidation(JdbcManagedConnection mc,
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
        throws ResourceException, SQLException
    {
        // connection validation need not modify any dynamic settings of the
        // connection such as autoCommit and transaction isolation
        Connection jdbcCon = mc.getJdbcConnection();
        String testCmd = mcf.getTestCommand();
        // A blank or whitespace-only test command counts as none and falls through to the driver
        // check.
        if (testCmd != null && testCmd.trim().length() > 0) {
            Statement stmt = jdbcCon.createStatement();
            // Three seconds bounds how long the test query may block a pool thread.
            stmt.setQueryTimeout(3);
            ResultSet rs = stmt.executeQuery(testCmd);
		    rs.close();
		    // Reaching here means the query ran; a failing query throws rather than returning
		    // false, and leaves the statement open.
		    stmt.close();
            return true;
        }
        // no test command: let the driver check the connection, 3 second timeout
        return jdbcCon.isValid(3);
    }
}
