/*
 * Contract for choosing among several pools: given pools and a check interval, started, then asked
 * for connections.
 */
package com.fensalor.jdbc.simple;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface Policy {
    Connection getConnection(String username, String password) throws SQLException;

    void setInitConnectionPool(List<ConnectionPool> connectionPools);

    void setCheckConnectionInterval(long time);
    
    void start();
    
}
