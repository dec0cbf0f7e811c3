/*
 * Minimal JCA resource adapter whose start and endpointActivation publish the bootstrap context,
 * configured greeting, activation spec and endpoint factory in static fields for the test to read.
 * stop and endpointDeactivation clear only the context and the factory. On the outbound side, Mcf
 * creates FactoryImpl, whose getConnection asks the container's ConnectionManager for a handle.
 * Managed hands out ConnectionImpl handles, reports each handle's close to its listeners as
 * CONNECTION_CLOSED, and is its own XAResource, appending each transaction call name to xaCalls.
 */
package com.fensalor.connector.testra;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A small resource adapter for JCAServiceTest: it keeps its BootstrapContext and endpoint
 * activation, and its managed connections are their own XAResources recording the calls they get.
 */
public class TestRA implements ResourceAdapter {
    /**
     * Volatile, so the test thread sees values the container set from other threads.
     */
    public static volatile BootstrapContext context;
    public static volatile MessageEndpointFactory endpointFactory;
    public static volatile Spec activationSpec;
    public static volatile String greeting;
    /**
     * Synchronized, because XA calls may come from container threads while the test reads the
     * list.
     */
    public static final List<String> xaCalls = Collections.synchronizedList(new ArrayList<String>());
    private String configured;

    /**
     * Stores only the instance value; start copies it into the static greeting, so a value set
     * after start is not published until the next start.
     */
    public void setGreeting(String greeting) {
        configured = greeting;
    }

    public String getGreeting() {
        return configured;
    }

    public void start(BootstrapContext ctx) {
        context = ctx;
        greeting = configured;
    }

    public void stop() {
        // Clears only the context; greeting, spec and factory keep their last values.
        context = null;
    }

    public void endpointActivation(MessageEndpointFactory factory, ActivationSpec spec) {
        // The cast throws ClassCastException for any spec that is not a Spec.
        activationSpec = (Spec) spec;
        endpointFactory = factory;
    }

    public void endpointDeactivation(MessageEndpointFactory factory, ActivationSpec spec) {
        // Ignores its arguments and clears whichever factory was stored.
        endpointFactory = null;
    }

    public XAResource[] getXAResources(ActivationSpec[] specs) {
        // Gives no XAResources to recover for activations.
        return new XAResource[0];
    }

    /** The message listener type of the inbound side. */
    public interface Listener {
        String onMessage(String message);
    }

    public static class Spec implements ActivationSpec, Serializable {
        private String destination;
        /**
         * Transient, so it is null after deserialization until the container sets it again.
         */
        private transient ResourceAdapter ra;

        public String getDestination() {
            return destination;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }

        /**
         * Accepts any destination, including null.
         */
        public void validate() {
        }

        public ResourceAdapter getResourceAdapter() {
            return ra;
        }

        public void setResourceAdapter(ResourceAdapter ra) {
            this.ra = ra;
        }
    }

    public interface Factory {
        Connection getConnection() throws ResourceException;
    }

    public interface Connection {
        Managed managed();

        void close();
    }

    public static class FactoryImpl implements Factory, Referenceable, Serializable {
        /**
         * Only ref is serialized; the connection manager and factory are transient.
         */
        private final transient ConnectionManager cm;
        private final transient Mcf mcf;
        private Reference ref;

        FactoryImpl(ConnectionManager cm, Mcf mcf) {
            this.cm = cm;
            this.mcf = mcf;
        }

        public Connection getConnection() throws ResourceException {
            // Passes no request info; the ConnectionManager either reuses a managed connection
            // through matchManagedConnections or creates one, and returns that connection's
            // handle.
            return (Connection) cm.allocateConnection(mcf, null);
        }

        public void setReference(Reference ref) {
            this.ref = ref;
        }

        public Reference getReference() {
            return ref;
        }
    }

    public static class ConnectionImpl implements Connection {
        private Managed mc;

        ConnectionImpl(Managed mc) {
            this.mc = mc;
        }

        public Managed managed() {
            return mc;
        }

        public void close() {
            // Tells the managed connection, which reports this handle as closed to the container's
            // listeners.
            mc.fire(this);
        }
    }

    public static class Mcf implements ManagedConnectionFactory, ResourceAdapterAssociation {
        private ResourceAdapter ra;

        public Object createConnectionFactory(ConnectionManager cm) {
            return new FactoryImpl(cm, this);
        }

        public Object createConnectionFactory() throws ResourceException {
            // Use without a container-supplied ConnectionManager is unsupported.
            throw new NotSupportedException("managed only");
        }

        public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri) {
            return new Managed();
        }

        @SuppressWarnings("rawtypes")
        public ManagedConnection matchManagedConnections(Set set, Subject subject, ConnectionRequestInfo cri) {
            // Returns any candidate without checking subject or request info; for an empty set,
            // null makes the container create a new managed connection.
            return set.isEmpty() ? null : (ManagedConnection) set.iterator().next();
        }

        public void setLogWriter(PrintWriter out) {
        }

        public PrintWriter getLogWriter() {
            return null;
        }

        public ResourceAdapter getResourceAdapter() {
            return ra;
        }

        public void setResourceAdapter(ResourceAdapter ra) {
            this.ra = ra;
        }
    }

    public static class Managed implements ManagedConnection, XAResource {
        private final List<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();

        void fire(Connection handle) {
            ConnectionEvent event = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
            event.setConnectionHandle(handle);
            // Iterates over a copy, so a listener that removes itself inside connectionClosed does
            // not disturb the loop.
            for (ConnectionEventListener l : new ArrayList<ConnectionEventListener>(listeners))
                l.connectionClosed(event);
        }

        public Object getConnection(Subject subject, ConnectionRequestInfo cri) {
            // Each call gives a new handle bound to this managed connection.
            return new ConnectionImpl(this);
        }

        public void destroy() {
        }

        public void cleanup() {
        }

        /**
         * Rebinds an existing handle to this managed connection; the cast throws for handles of
         * another class.
         */
        public void associateConnection(Object connection) {
            ((ConnectionImpl) connection).mc = this;
        }

        public void addConnectionEventListener(ConnectionEventListener l) {
            listeners.add(l);
        }

        public void removeConnectionEventListener(ConnectionEventListener l) {
            listeners.remove(l);
        }

        public XAResource getXAResource() {
            // Being its own XAResource lets every transaction call on this connection land in
            // xaCalls.
            return this;
        }

        public LocalTransaction getLocalTransaction() throws ResourceException {
            throw new NotSupportedException("XA only");
        }

        public ManagedConnectionMetaData getMetaData() throws ResourceException {
            throw new NotSupportedException("no meta data");
        }

        public void setLogWriter(PrintWriter out) {
        }

        public PrintWriter getLogWriter() {
            return null;
        }

        public void start(Xid xid, int flags) {
            xaCalls.add("start");
        }

        public void end(Xid xid, int flags) {
            xaCalls.add("end");
        }

        public int prepare(Xid xid) {
            xaCalls.add("prepare");
            // Prepare always votes XA_OK, so two-phase commit always proceeds.
            return XA_OK;
        }

        public void commit(Xid xid, boolean onePhase) {
            // The flag lets the test tell a one-phase commit ("commit-1pc") from the second phase
            // of two-phase commit ("commit").
            xaCalls.add(onePhase ? "commit-1pc" : "commit");
        }

        public void rollback(Xid xid) {
            xaCalls.add("rollback");
        }

        public void forget(Xid xid) {
        }

        public Xid[] recover(int flag) {
            // Nothing is ever pending recovery.
            return new Xid[0];
        }

        public boolean isSameRM(XAResource other) {
            // True only for the same instance, so each managed connection counts as a separate
            // resource manager.
            return other == this;
        }

        public int getTransactionTimeout() {
            return 0;
        }

        public boolean setTransactionTimeout(int seconds) {
            // Timeouts cannot be set; false reports that.
            return false;
        }
    }
}
