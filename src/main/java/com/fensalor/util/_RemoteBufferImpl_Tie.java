/*
 * Server-side CORBA tie for the RemoteBuffer interface: it receives requests and forwards them to
 * a RemoteBufferImpl target. _invoke selects the operation by the name's length and then its exact
 * text, calls the target, and writes the result into a reply stream; an IOException becomes an
 * exception reply tagged with an id. setTarget supplies the object to call, and until it has, each
 * call fails with an UnknownException. deactivate disconnects from the ORB and then drops the
 * delegate and the target.
 */
package com.fensalor.util;

import java.io.IOException;
import java.io.Serializable;

import org.omg.CORBA.portable.OutputStream;

public class _RemoteBufferImpl_Tie extends org.omg.CORBA_2_3.portable.ObjectImpl 
    implements javax.rmi.CORBA.Tie 
{
    private com.fensalor.util.RemoteBufferImpl target = null;
    /**
     * This single repository id, returned by _ids, is the same id the stub lists, so both sides
     * name the same interface.
     */
    private static final String[] _type_ids = {
        "RMI:com.fensalor.util.RemoteBuffer:0000000000000000"
    };

    public String[] _ids() {
        return _type_ids;
    }

    public OutputStream _invoke(String method,
                                org.omg.CORBA.portable.InputStream _in,
                                org.omg.CORBA.portable.ResponseHandler reply)
        throws org.omg.CORBA.SystemException {
        try {
            org.omg.CORBA_2_3.portable.InputStream in = 
                (org.omg.CORBA_2_3.portable.InputStream)_in;
            // Switching on length first narrows the candidates before the string compare: 8 can
            // only be getChunk and 11 can only be _get_length.
            switch (method.length()) {
            case 8:
                if (method.equals("getChunk")) {
                    byte[] _ret;
                    try {
                        _ret = target.getChunk();
                    } catch (IOException ex) {
                        // The stub reads this id first to decide that the value that follows is an
                        // IOException.
                        String id = "IDL:java/io/IOEx:1.0";
                        org.omg.CORBA_2_3.portable.OutputStream out = 
                            (org.omg.CORBA_2_3.portable.OutputStream)
                                reply.createExceptionReply();
                        out.write_string(id);
                        // The class object is looked up on first use and cached in the static
                        // field below.
                        out.write_value(ex,ioExceptionClass != null
                                ? ioExceptionClass
                                : (ioExceptionClass = classForName
                                            ("java.io.IOException")));
                        return out;
                    }
                    org.omg.CORBA_2_3.portable.OutputStream _out = 
                        (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    _out.write_value(cast_array(_ret),byteArrayClass != null
                            ? byteArrayClass
                            : (byteArrayClass = classForName("[B")));
                    return _out;
                }
                break;
            case 11:
                // getLength is exposed as a read-only attribute, so its operation name has the
                // _get_ prefix; the Java int goes out as an IDL long, which is 32 bits.
                if (method.equals("_get_length")) {
                    int _ret = target.getLength();
                    OutputStream _out = reply.createReply();
                    _out.write_long(_ret);
                    return _out;
                }
                break;
            }
            // Reached for any unknown name, including one whose length matches but whose text does
            // not.
            throw new org.omg.CORBA.BAD_OPERATION();
        } catch (org.omg.CORBA.SystemException ex) {
            throw ex;
        } catch (Throwable ex) {
            // Any other failure in the target, such as a NullPointerException when no target is
            // set, is wrapped so the client sees an UnknownException; system exceptions pass
            // through unchanged.
            throw new org.omg.CORBA.portable.UnknownException(ex);
        }
    }

    private Serializable cast_array(Object obj) {
        return (Serializable)obj;
    }
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Disconnect runs first because it needs the ORB reached through the delegate, which the next
     * step clears.
     */
    public void deactivate() {
         _orb().disconnect(this);
         _set_delegate(null);
         target = null;
    }


    public java.rmi.Remote getTarget() {
        return target;
    }

    public org.omg.CORBA.ORB orb() {
        return _orb();
    }

    public void orb(org.omg.CORBA.ORB orb) {
        // Connecting registers this tie with the given ORB, which also gives it its delegate.
        orb.connect(this);
    }

    public void setTarget(java.rmi.Remote target) {
        this.target = (RemoteBufferImpl)target;
    }

    public org.omg.CORBA.Object thisObject() {
        return this;
    }
    static Class ioExceptionClass;
    static Class byteArrayClass;
}
