/*
 * Client stub for EJBObjectFactory over RMI-IIOP, whose one remote call createEJBObject takes a
 * string and returns an object. When the servant is in the same ORB, the call goes straight to it
 * and the result is copied. Otherwise the string is marshalled into a request and the reply is
 * read back. Class objects used for marshalling are looked up on first use and cached in static
 * fields.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _EJBObjectFactory_Stub extends Stub  implements EJBObjectFactory
{

    private static final String _type_ids[] = {
        (new String("RMI:com.fensalor.ejb.container.EJBObjectFactory:0000000000000000"))
    };

    static java.lang.Class stringClass;
    static java.lang.Class ejbObjectFactoryClass;

    @Override
    public String[] _ids()
    {
        return _type_ids;
    }

    @Override
    public Object createEJBObject(String s) throws RemoteException
    {
        if (Util.isLocal(this))
        {
            // A null ServantObject means the servant cannot be used locally right now, and the
            // method then calls itself again.
            ServantObject ao = _servant_preinvoke("createEJBObject", ejbObjectFactoryClass == null ? (ejbObjectFactoryClass = classForName("com.fensalor.ejb.container.EJBObjectFactory")) : ejbObjectFactoryClass);
            if (ao == null)
                return createEJBObject(s);
            try
            {
                EJBObjectFactory obj = (EJBObjectFactory)ao.servant;
                // Copying the result keeps the caller from sharing objects held by the servant.
                return Util.copyObject(obj.createEJBObject(s), _orb());
            }
            catch(Throwable ex)
            {
                // hand the caller a copy of the servant's exception
                Throwable copied = (Throwable)Util.copyObject(ex, _orb());
                throw Util.wrapException(copied);
            }
            finally
            {
                _servant_postinvoke(ao);
            }

        }
        try
        {
            org.omg.CORBA_2_3.portable.InputStream inputstream = null;
            OutputStream outputstream;
            try
            {
                outputstream = (OutputStream)_request("createEJBObject", true);
                outputstream.write_value(s, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                inputstream = (org.omg.CORBA_2_3.portable.InputStream)_invoke(outputstream);
                // Util.readAny reads the reply value as a CORBA any, matching the Object return
                // type.
                return Util.readAny(inputstream);
            }
            catch(ApplicationException ex)
            {
                inputstream = (org.omg.CORBA_2_3.portable.InputStream)ex.getInputStream();
                // Any application exception becomes an UnexpectedException carrying only the
                // exception id string read from the reply.
                String s2= inputstream.read_string();
                throw new UnexpectedException(s2);
            }
            
            catch(RemarshalException ex)
            {
                // A RemarshalException asks for the request to be sent again, so the method
                // retries itself.
                return createEJBObject(s);
            }
            finally
            {
                _releaseReply(inputstream);
            }
        }
        catch(SystemException systemexception)
        {
            // ORB system exceptions are turned into RemoteException subclasses by Util.
            throw Util.mapSystemException(systemexception);
        }
    }

    static java.lang.Class classForName(String s)
    {
        try
        {
            return java.lang.Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // A missing class surfaces as NoClassDefFoundError, an unchecked error, so callers
            // declare nothing.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
