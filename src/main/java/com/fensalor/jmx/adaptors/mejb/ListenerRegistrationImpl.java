/*
 * Adds and removes notification listeners through a JMX connector handed in by the caller. Each
 * add or remove calls connect on the connector first and then forwards the call to its MBean
 * server connection. A RemoteException passes through unchanged, and any other IOException is
 * wrapped in a RemoteException to fit the ListenerRegistration signatures.
 */
package com.fensalor.jmx.adaptors.mejb;

import java.io.Closeable;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.management.remote.JMXConnector;

/**
 * A notification listener registration.
 */
public class ListenerRegistrationImpl implements ListenerRegistration, Closeable {
	/**
	 * Not owned exclusively: MEJB passes the same connector to every registration it hands out, so
	 * closing one registration closes the connector for all of them.
	 */
	private JMXConnector connector;

	public ListenerRegistrationImpl(JMXConnector connector) {
		this.connector = connector;
	}

	// Implements ListenerRegistration  interface

	public void addNotificationListener(ObjectName name,
		NotificationListener listener, NotificationFilter filter,
		Object handback) 
		throws InstanceNotFoundException, RemoteException
	{
		try {
			MBeanServerConnection mbs = connect();
			mbs.addNotificationListener(name, listener, filter, handback);
		} catch(RemoteException ex) {
			throw ex;
		} catch(IOException ex) {
			throw new RemoteException(ex.getMessage(), ex);
		}
	}

	public void removeNotificationListener(ObjectName name, 
		NotificationListener listener) 
		throws InstanceNotFoundException, ListenerNotFoundException, 
		RemoteException
	{
		try {
			MBeanServerConnection mbs = connect();
			mbs.removeNotificationListener(name, listener);
		} catch(RemoteException ex) {
			throw ex;
		} catch(IOException ex) {
			throw new RemoteException(ex.getMessage(), ex);
		}
	}

	/**
	 * Closes the connection the listeners were added through: the server then ends its fetch of
	 * notifications for it, which would otherwise go on after the client has gone.
	 */
	public void close() throws IOException {
		connector.close();
	}

	private MBeanServerConnection connect() throws IOException {
		// Runs on every call; once the connector is connected, a repeated connect has no effect,
		// but after close it fails with an IOException.
		connector.connect();
		return connector.getMBeanServerConnection();
	}
}
