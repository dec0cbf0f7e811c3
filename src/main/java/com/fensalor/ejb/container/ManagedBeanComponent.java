/*
 * Holds the identity of a managed bean instance: an object key built from a fresh random UUID or
 * passed in, and an exists flag that destroy clears. isIdentical compares the bean with a client
 * reference of any of four view kinds.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.Uuid;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.rmi.CORBA.Stub;

public class
ManagedBeanComponent extends Component
{
	ObjectKey key;

	boolean exists;

	ManagedBeanComponent(Container c)
	{
		super(c);
		Uuid id = Uuid.create();
		key = new ObjectKey(id.toByteArray());
		exists = true;
	}

	ManagedBeanComponent(Container c, ObjectKey key)
	{
		super(c);
		this.key = key;
		exists = true;
	}

	protected void destroy()
	{
		exists = false;
		super.destroy();
	}

	public final Object getKey()
	{
		return key;
	}

	protected byte[] getObjectId()
	{
		return key.getBytes();
	}

	public boolean isExists()
	{
		return exists;
	}

	public final boolean isRemoved()
	{
		return !exists;
	}

	/**
	 * Remote and business references are compared by stub identity or CORBA equivalence, and local
	 * ones by object identity and then by key. On a removed bean each kind throws its own
	 * no-such-object exception, except the local business proxy, which returns false like any
	 * unrecognised object.
	 */
	public boolean isIdentical(Object obj)
		throws RemoteException
	{
		if(obj instanceof EJBObject){
			if(!exists)
				throw new NoSuchObjectException(sm.get("SESSION_REMOVED"));
			Stub stub1 = (Stub)getEJBObject();
			Stub stub2 = (Stub)obj;
			return stub1 == stub2 || (stub1 != null && 
									  stub1._is_equivalent(stub2));
		}else if(obj instanceof EJBObjectAdapter){
			if(!exists)
				throw new NoSuchEJBException(sm.get("SESSION_REMOVED"));
			Stub stub1 = (Stub)getBusinessObject();
			Stub stub2 = (Stub)obj;
			return stub1 == stub2 || (stub1 != null && 
									  stub1._is_equivalent(stub2));
		}else if(obj instanceof EJBLocalObjectImpl){
			if(!exists)
				throw new NoSuchObjectLocalException(sm.get("SESSION_REMOVED"));
			if(obj == getEJBLocalObject())
				return true;
			Object key =  
                ((EJBLocalObjectImpl)obj).getComponent().getKey();
			return key != null && key.equals(this.key);
		}else if(obj instanceof EJBLocalObjectProxy){
			if(!exists)
				return false;
			if(obj == getBusinessLocalObject())
				return true;
			Object key =  
                ((EJBLocalObjectProxy)obj).getComponent().getKey();
			return key != null && key.equals(this.key);
		}else{
			return false;
		}
	}
}
