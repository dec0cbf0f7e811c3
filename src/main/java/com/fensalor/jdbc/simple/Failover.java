/*
 * Returns a connection from the first pool in operable order that supplies one. Every pool that
 * throws before it is offered to disConnect for the Rescue task and removed from operable.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class Failover extends AbstractPolicy {

    @Override
    public Connection getConnection(String username, String password)
            throws SQLException {
        Connection con = null;
        Throwable cause = null;
        List<ConnectionPool> temp = Utils.newList(3);
        // The whole scan holds operaLock, so concurrent callers take turns, even while a pool
        // blocks for its wait time.
        synchronized (operaLock) {
            for (int i = 0; i < operable.size(); i++) {
                try {
                    con = operable.get(i).getConnection(username, password);
                    break;
                } catch (SQLException ex) {
                    disConnect.offer(operable.get(i));
                    temp.add(operable.get(i));
                    cause = ex;
                }
            }
            if (temp.size() > 0)
                operable.removeAll(temp);
        }
        // The cause is the last pool's exception, or null when operable was empty.
        if (con == null)
            throw new SQLException(
                    "no connection available, please check datasouce.", cause);
        return con;
    }
}
