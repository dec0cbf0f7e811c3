/*
 * Client-side CORBA stub for RemoteBuffer. When Util.isLocal reports the object as remote, each
 * method marshals a request and reads the reply. Otherwise it calls the colocated servant directly
 * and copies what comes back, so callers see by-value results as they would over the wire. A reply
 * tagged with the IOException id is rebuilt as an IOException, and any other application id
 * becomes an UnexpectedException. CORBA system exceptions are turned into RemoteException
 * subclasses by Util.mapSystemException.
 */
package com.fensalor.util;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.InputStream;

public class _RemoteBuffer_Stub extends javax.rmi.CORBA.Stub 
    implements RemoteBuffer 
{
    private static final String[] _type_ids = {
        "RMI:com.fensalor.util.RemoteBuffer:0000000000000000"
    };

    public String[] _ids() {
        return _type_ids;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Resolved on the first local call and cached; it tells _servant_preinvoke which interface the
     * servant must implement.
     */
    static Class remoteBufferClass;


    public byte[] getChunk()
        throws IOException,
               RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream in = null;
                try {
                    // The operation name must match the tie's switch, and true requests a
                    // response.
                    OutputStream out = _request("getChunk",true);
                    in = (InputStream)_invoke(out);
                    return (byte[])in.read_value(byteArrayClass != null
                            ? byteArrayClass
                            : (byteArrayClass = classForName("[B")));
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    String _id = in.read_string();
                    // This must equal the id the tie writes before an IOException value.
                    if (_id.equals("IDL:java/io/IOEx:1.0"))
                        throw (IOException)in.read_value(ioExceptionClass != null
                                ? ioExceptionClass
                                : (ioExceptionClass = classForName
                                            ("java.io.IOException")));
                    else
                        throw new UnexpectedException(_id);
                } catch (RemarshalException e) {
                    // A RemarshalException means the request must be sent again, so the whole call
                    // is retried through recursion.
                    return getChunk();
                } finally {
                    // Runs on success and on both exception paths; in is still null if no reply
                    // was received.
                    _releaseReply(in);
                }
            } catch (org.omg.CORBA.SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            org.omg.CORBA.portable.ServantObject so = 
                _servant_preinvoke("getChunk",remoteBufferClass != null
                        ? remoteBufferClass
                        : (remoteBufferClass = classForName
                                    ("com.fensalor.util.RemoteBuffer")));
            // A null servant means local dispatch is not possible right now, so the call starts
            // over and may take the remote path.
            if (so == null)
                return getChunk();
            try {
                // The array is copied so the caller never shares the servant's buffer, as would
                // also be the case after a remote call.
                return (byte[])Util.copyObject(((RemoteBuffer)so.servant).getChunk(), 
                               _orb());
            } catch (Throwable ex) {
                // Exceptions are copied the same way; a copied IOException is rethrown as
                // declared, and any other exception is wrapped by Util.wrapException.
                Throwable exCopy = (Throwable)Util.copyObject(ex,_orb());
                if (exCopy instanceof IOException)
                    throw (IOException)exCopy;
                else
                    throw Util.wrapException(exCopy);
            } finally {
                // Each successful preinvoke must be paired with this call.
                _servant_postinvoke(so);
            }
        }
    }

    public int getLength()
        throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                org.omg.CORBA.portable.InputStream in = null;
                try {
                    OutputStream out = _request("_get_length",true);
                    in = _invoke(out);
                    return in.read_long();
                } catch (ApplicationException ex) {
                    in = ex.getInputStream();
                    String _id = in.read_string();
                    throw new UnexpectedException(_id);
                } catch (RemarshalException e) {
                    return getLength();
                } finally {
                    _releaseReply(in);
                }
            } catch (org.omg.CORBA.SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            org.omg.CORBA.portable.ServantObject so = 
                _servant_preinvoke("_get_length",remoteBufferClass != null
                        ? remoteBufferClass
                        : (remoteBufferClass = classForName
                                    ("com.fensalor.util.RemoteBuffer")));
            if (so == null)
                return getLength();
            try {
                // An int result needs no copy, unlike the array that getChunk returns.
                return ((RemoteBuffer)so.servant).getLength();
            } catch (Throwable ex) {
                Throwable exCopy = (Throwable)Util.copyObject(ex,_orb());
                throw Util.wrapException(exCopy);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }
    static Class byteArrayClass;
    static Class ioExceptionClass;
}
