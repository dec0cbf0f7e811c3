package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * A data source exported over RMI-IIOP. Each connection stays on the server; the client gets
 * an invoker for it.
 */
public interface RemoteDataSource extends Remote {

    RemoteInvoker getConnection() throws SQLException, RemoteException;
}
