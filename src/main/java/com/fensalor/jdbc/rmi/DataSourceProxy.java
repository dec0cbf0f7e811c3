/*
 * Provides a client-side javax.sql.DataSource backed by a remote stub. getConnection asks the stub
 * for a RemoteInvoker and wraps it in a Connection proxy built by SQLRemoteProxy.create. When an
 * instance is deserialized, readResolve tries to swap it for a local DataSource found through the
 * server's MBean server under the stored name. If there is no unique match, or any step fails, the
 * deserialized proxy itself is kept.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;
import com.fensalor.server.Config;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

public class DataSourceProxy implements DataSource,Serializable
{
    /**
     * Resource name that localResolve puts into the MBean query.
     */
    private String name;
    /**
     * When null, getConnection throws before any remote call is made.
     */
    private RemoteDataSource stub;

    public DataSourceProxy(String name,RemoteDataSource stub)
    {
        this.name=name;
        this.stub=stub;
    }

    public Connection getConnection() throws SQLException {
        if(stub==null)
            throw new SQLException("Cannot connect to remote data source.");
        try
        {
            RemoteInvoker invoker=stub.getConnection();
            return SQLRemoteProxy.create(Connection.class,invoker);
        } catch(SQLException ex) {
            throw ex;
        } catch(RemoteException ex) {
            throw new SQLException(ex.toString());
        }
    }

    /**
     * The credentials are not used; this makes the same stub call as the no-argument form.
     */
    public Connection getConnection(String username, String password) throws
      SQLException {
        return getConnection();
    }

    public PrintWriter getLogWriter() throws SQLException {
        /** @todo Implement this javax.sql.DataSource method */
        return null;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        /** @todo Implement this javax.sql.DataSource method */
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        /** @todo Implement this javax.sql.DataSource method */
    }

    public int getLoginTimeout() throws SQLException {
        /** @todo Implement this javax.sql.DataSource method */
        return 0;
    }

    /**
     * Serialization hook: whatever this returns replaces the deserialized object, so a caller on
     * the server gets the local DataSource instead of a remote proxy.
     */
    private Object readResolve() {
        Object localDS=localResolve();
        if(localDS!=null)
            return localDS;
        return this;
    }

    private Object localResolve()
    {
        //When run within client container,the datasource name is unbounded
        //and the mbeanserver is null.
        try
        {
            final MBeanServer mbServer=Config.getMBeanServer();
            if(mbServer==null)
                return null;
            // The trailing ",*" makes this a pattern, so beans with extra key properties still
            // match. A name that makes the ObjectName malformed throws here and ends up as null.
            final ObjectName search=new ObjectName(
            "j2ee:j2eeType=JDBCResource,name="+name+",*");
            // Runs the query and attribute read with this class's own permissions rather than
            // those of the calling code.
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
               public Object run() throws Exception {
                   Set result=mbServer.queryNames(search,null);
                   // Zero matches, or more than one, give null so that the proxy is kept.
                   if(result.size()==1) {
                       ObjectName objName=(ObjectName)result.iterator().next();
                       return mbServer.getAttribute(objName,"DataSourceObject");
                   }
                   return null;
               }
            });
        } catch(Exception ex) {
            // Any failure, including a missing attribute or a security check, falls back to
            // keeping the proxy.
            return null;
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Not supported.");
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return Logger.getLogger("fensalor");
    }

}
