package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;
import com.fensalor.security.Security;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.SQLException;

import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/**
 * The server side of a remote data source: hands out connections of the local data source to
 * callers named in its access list, directly or through one of their groups.
 */
public class RemoteDataSourceImpl extends PortableRemoteObject implements RemoteDataSource {

    private DataSource dataSource;
    private Principal[] acl;

    public RemoteDataSourceImpl(DataSource dataSource, Principal[] acl) throws RemoteException {
        this.dataSource = dataSource;
        this.acl = acl;
    }

    public RemoteInvoker getConnection() throws SQLException, RemoteException {
        Principal caller = Security.getCurrentUser();
        if (!isPermitted(caller)) {
            throw new SQLException("Access to remote data source denied: " + caller.getName());
        }
        Connection conn = dataSource.getConnection();
        try {
            return new SQLDispatcher(conn);
        } catch (RemoteException ex) {
            conn.close();
            throw ex;
        }
    }

    /**
     * A group of the list names a group of the security realm, whose members are permitted.
     */
    private boolean isPermitted(Principal caller) throws RemoteException {
        for (Principal p : acl) {
            if (p instanceof Group) {
                Group group = Security.getGroup(p.getName());
                if (group != null && group.isMember(caller)) {
                    return true;
                }
            } else if (p.getName().equals(caller.getName())) {
                return true;
            }
        }
        return false;
    }
}
