/*
 * Management bean for a JDBC driver class, created with type JDBCDriver, the given name and the
 * server's object name as parent.
 */
package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObject;
import com.fensalor.server.J2EEServer;

public class JDBCDriver extends J2EEManagedObject implements JDBCDriverMBean {
    public JDBCDriver(String name) {
        super("JDBCDriver", name, J2EEServer.OBJECT_NAME);
    }
}
