/*
 * Round-robin selection: each call tries pools starting at a shared cursor and returns the first
 * connection obtained. Pools that fail are offered to disConnect for later checking and dropped
 * from the operable list.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class LoadBalance extends AbstractPolicy{

    /**
     * Index into operable of the next pool to try. It is advanced once per attempt.
     */
    private int nextpool = 0;

    @Override
    public Connection getConnection(String username, String password)
            throws SQLException {

        Connection con = null;
        Throwable cause = null;
        List<ConnectionPool> temp = Utils.newList(3);

        /**
         * 生成一个临时数据池，循环获取连接
         */
        synchronized(operaLock) {

            // With no operable pools the loop is skipped, and the call ends in the SQLException
            // below.
            int datasourceSize = operable.size();
            for (int i = 0; i < datasourceSize; i++) {
                try {
                    con = operable.get(nextpool).getConnection(username, password);
                } catch (SQLException ex) {
                    /**
                     * 如果不可用加入表中，等待检测
                     */
                    disConnect.offer(operable.get(nextpool));
                    temp.add(operable.get(nextpool));
                    cause = ex;
                    continue;
                }
                finally {
                    // Advances in finally, so failed and successful attempts both move the cursor;
                    // with 3 pools, cursor 2 wraps to 0.
                    nextpool = (nextpool + 1) % datasourceSize;
                }
                break;
            }

            if(temp.size() > 0) {
                // Taken before removal. If this pool itself failed, indexOf gives -1 and the
                // cursor resets to 0.
                ConnectionPool next = operable.get(nextpool);
                operable.removeAll(temp);
                // The cursor follows the pool it pointed at, whose index drops as failed pools go.
                nextpool = Math.max(operable.indexOf(next), 0);
            }
        }
        if (con == null) {
            throw new SQLException("no connection available, please check datasouce.", cause);
        }
        
        return con;
    }
}
