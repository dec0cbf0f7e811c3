/*
 * Exports one SampleImpl through the server ORB of a LoopbackServer, then calls it in two ways:
 * through an ORB obtained for the loopback address and the Muxer's port, and through the server
 * ORB itself. export runs once before the tests. It starts the server, asks the util delegate for
 * a tie, checks that the tie class is the generated one, binds the tie to the server ORB and keeps
 * the stringified reference in ior. Each test turns ior back into a typed stub with lookup, so
 * both tests depend on that static state, and shutdown stops the services afterwards. The remote
 * test covers primitives, arrays, a serializable value, a value sent as serialized bytes,
 * overloads and both kinds of exception. The local test checks that arguments and results are
 * copies.
 */
package com.fensalor.corba.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.ORBManager;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * A stub and a tie generated on demand by the util delegate carry calls through the real ORB:
 * from a client ORB over the Muxer's loopback port, and inside the server ORB as a local call.
 */
public class GeneratedStubTest {

    /**
     * The remote interface: every method declares RemoteException as RMI requires, divide also
     * declares an application exception, and describe is overloaded on int and String, so the stub
     * must keep the two apart.
     */
    public interface Sample extends Remote {
        int add(int a, int b) throws RemoteException;

        long[] reverse(long[] values) throws RemoteException;

        String[] split(String text, char separator) throws RemoteException;

        Point move(Point p, int dx) throws RemoteException;

        Token echo(Token t) throws RemoteException;

        double divide(double a, double b) throws DivisionException, RemoteException;

        void fail(String message) throws RemoteException;

        boolean isOpen() throws RemoteException;

        String describe(int i) throws RemoteException;

        String describe(String s) throws RemoteException;
    }

    /**
     * Serializable, so it travels by value; the remote test reads x and y of the returned object,
     * and the local test relies on the caller's object staying unchanged.
     */
    public static class Point implements Serializable {
        public int x, y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /** Passed as serialized bytes, not as an RMI-IIOP value. */
    public static class Token implements ValuePassingOptimization {
        public String value;

        public Token(String value) {
            this.value = value;
        }
    }

    /**
     * A checked exception declared on divide; both tests expect it at the caller with its message
     * intact, not wrapped in a RemoteException.
     */
    public static class DivisionException extends Exception {
        public DivisionException(String message) {
            super(message);
        }
    }

    /**
     * Extends PortableRemoteObject, whose constructor exports the object; Util.getTie in export
     * then finds the tie for this class.
     */
    public static class SampleImpl extends PortableRemoteObject implements Sample {
        public SampleImpl() throws RemoteException {
        }

        public int add(int a, int b) {
            return a + b;
        }

        public long[] reverse(long[] values) {
            long[] r = new long[values.length];
            for (int i = 0; i < values.length; i++) {
                r[i] = values[values.length - 1 - i];
            }
            return r;
        }

        public String[] split(String text, char separator) {
            return text.split(String.valueOf(separator));
        }

        public Point move(Point p, int dx) {
            // Changes the Point it received; the caller's Point stays at x=1 on the local path
            // only because the call works on a copy.
            p.x += dx;
            return p;
        }

        public Token echo(Token t) {
            // Doubles the value, so "ab" comes back as "abab", which shows the token went to the
            // server and back.
            return new Token(t.value + t.value);
        }

        public double divide(double a, double b) throws DivisionException {
            // The zero check comes before dividing because double division by zero gives infinity
            // instead of failing; a is a double, so divide(1, 0) builds the message "1.0/0".
            if (b == 0) {
                throw new DivisionException(a + "/0");
            }
            return a / b;
        }

        public void fail(String message) {
            // An unchecked exception that the remote test expects back at the caller as the same
            // IllegalStateException type with the same message.
            throw new IllegalStateException(message);
        }

        public boolean isOpen() {
            return true;
        }

        public String describe(int i) {
            return "int " + i;
        }

        public String describe(String s) {
            return "string " + s;
        }
    }

    /**
     * Shared by export and shutdown; the port and ior set in export are read by every test through
     * lookup.
     */
    private static LoopbackServer server = new LoopbackServer();
    private static int port;
    private static String ior;

    @BeforeClass
    public static void export() throws Exception {
        port = server.start();
        SampleImpl impl = new SampleImpl();
        Tie tie = javax.rmi.CORBA.Util.getTie(impl);
        // The generated tie is named after the impl's nested name with a leading underscore and a
        // _Tie suffix, e.g. GeneratedStubTest$_SampleImpl_Tie, so this proves the on-demand class
        // was used.
        assertEquals(GeneratedStubTest.class.getName() + "$_SampleImpl_Tie", tie.getClass().getName());
        ORB orb = ORBManager.getServerORB();
        // The tie is bound to the server ORB before thisObject, whose reference becomes the
        // stringified ior.
        tie.orb(orb);
        ior = orb.object_to_string(tie.thisObject());
    }

    @AfterClass
    public static void shutdown() {
        server.stop();
    }

    private static Sample lookup(ORB orb) {
        // narrow checks the reference against Sample and yields the stub that the cast needs.
        return (Sample)PortableRemoteObject.narrow(orb.string_to_object(ior), Sample.class);
    }

    @Test
    public void remoteCallsCarryValuesArraysAndExceptions() throws Exception {
        // An ORB for the loopback address and the Muxer's port, so these calls take the network
        // path.
        Sample s = lookup(ORBManager.getORB("127.0.0.1", port));
        assertEquals(GeneratedStubTest.class.getName() + "$_Sample_Stub", s.getClass().getName());
        // isLocal must be false here, so every call below is marshalled instead of dispatched
        // inside this ORB.
        assertFalse(javax.rmi.CORBA.Util.isLocal((Stub)s));
        assertEquals(5, s.add(2, 3));
        assertArrayEquals(new long[] { 3, 2, 1 }, s.reverse(new long[] { 1, 2, 3 }));
        assertArrayEquals(new String[] { "a", "b" }, s.split("a,b", ','));
        Point p = s.move(new Point(1, 2), 10);
        assertEquals(11, p.x);
        assertEquals(2, p.y);
        assertEquals("abab", s.echo(new Token("ab")).value);
        // 5 / 2 is exactly 2.5 as a double, so a zero delta is enough.
        assertEquals(2.5, s.divide(5, 2), 0);
        assertTrue(s.isOpen());
        assertEquals("int 7", s.describe(7));
        assertEquals("string x", s.describe("x"));
        try {
            s.divide(1, 0);
            fail("no application exception");
        } catch (DivisionException ex) {
            assertEquals("1.0/0", ex.getMessage());
        }
        try {
            s.fail("broken");
            fail("no runtime exception");
        } catch (IllegalStateException ex) {
            assertEquals("broken", ex.getMessage());
        }
    }

    @Test
    public void localCallsPassCopies() throws Exception {
        // Through the server ORB the same ior resolves to a stub that isLocal reports as local.
        Sample s = lookup(ORBManager.getServerORB());
        assertTrue(javax.rmi.CORBA.Util.isLocal((Stub)s));
        Point p = new Point(1, 2);
        Point moved = s.move(p, 10);
        // p keeps x=1 although the server added 10, and moved is a distinct object with x=11, so
        // the local call copied both the argument and the result.
        assertEquals(1, p.x);
        assertEquals(11, moved.x);
        assertNotSame(p, moved);
        try {
            s.divide(1, 0);
            fail("no application exception");
        } catch (DivisionException ex) {
            assertEquals("1.0/0", ex.getMessage());
        }
    }
}
