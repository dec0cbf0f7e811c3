package com.fensalor.corba.rmi.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The IDL names the stubs and ties put on the wire.
 */
public class IDLNamesTest {

    public static class BadThingException extends Exception {
    }

    public interface Names extends Remote {
        int getCount() throws RemoteException;

        void setCount(int count) throws RemoteException;

        boolean isReady() throws RemoteException;

        String getURL() throws RemoteException;

        String getName(int i) throws RemoteException;

        int getSize() throws IOException;

        void put(int[] values) throws RemoteException;

        void put(String s, long l) throws RemoteException;

        void put(Object o) throws RemoteException;

        void value() throws RemoteException;

        void Value() throws RemoteException;

        void oneway() throws RemoteException;

        void _hidden() throws RemoteException;

        void fail() throws BadThingException, RemoteException;
    }

    @After
    public void clear() {
        Type.removeTypes();
    }

    @Test
    public void operationNames() {
        CompoundType type = (CompoundType)Type.makeType(Names.class);
        assertTrue(type.isType(Constants.TYPE_REMOTE));
        Map<String, String> names = new HashMap<String, String>();
        for (RemoteMethod m : type.getMethods()) {
            names.put(m.getMethodDef().toGenericString().replaceAll(".*Names\\.| throws.*", ""),
                      m.getIDLName());
        }
        assertEquals("_get_count", names.get("getCount()"));
        assertEquals("_set_count", names.get("setCount(int)"));
        assertEquals("_get_ready", names.get("isReady()"));
        assertEquals("_get_URL", names.get("getURL()"));
        assertEquals("getName", names.get("getName(int)"));
        assertEquals("getSize", names.get("getSize()"));
        assertEquals("put__org_omg_boxedRMI_seq1_long", names.get("put(int[])"));
        assertEquals("put__CORBA_WStringValue__long_long", names.get("put(java.lang.String,long)"));
        assertEquals("put__java_lang_Object", names.get("put(java.lang.Object)"));
        assertEquals("value_", names.get("value()"));
        assertEquals("Value_0", names.get("Value()"));
        assertEquals("_oneway", names.get("oneway()"));
        assertEquals("J_hidden", names.get("_hidden()"));
    }

    @Test
    public void caseCollisionKeptWhenANameIsPutAgain() {
        NameContext context = new NameContext();
        context.put("value");
        context.put("Value");
        context.put("value");
        assertEquals("value_", context.get("value"));
        assertEquals("Value_0", context.get("Value"));
    }

    @Test
    public void typeAndExceptionNames() {
        assertEquals("org::omg::boxedRMI::seq2_long", Type.makeType(int[][].class).getIDLName());
        assertEquals("org::omg::boxedRMI::CORBA::seq1_WStringValue", Type.makeType(String[].class).getIDLName());
        CompoundType ex = (CompoundType)Type.makeType(BadThingException.class);
        assertEquals("IDL:com/fensalor/corba/rmi/generator/IDLNamesTest__BadThingEx:1.0",
                     IDLNames.getRepositoryID(ex.getIDLExceptionName()));
        assertEquals("IDL:java/io/IOEx:1.0",
                     IDLNames.getRepositoryID(((CompoundType)Type.makeType(IOException.class)).getIDLExceptionName()));
    }
}
