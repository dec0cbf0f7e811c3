package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.SessionContext;
import javax.xml.rpc.handler.MessageContext;

/*
 * The SessionContextImpl class is an internal implementation of the
 * SessionContext interface, that is used to manage the life cycle of stateful
 * session beans.  It implements the serializable interface so that the
 * context, together with the contained bean instance and its serializable
 * interceptor targets, can be written out when beans are passivated.
 */
public final class SessionContextImpl extends Context
    implements SessionContext, Serializable {
    private static final long serialVersionUID = 9044113412509254118L;
    long lastAccessedTime;
    /**
     * The serialized state is held through a soft reference, so the garbage collector may reclaim
     * it and getSessionState then returns null.
     */
    SoftReference<byte[]> sessionStateRef;
    MessageContext message;
    //used as sessionlock for every ctx belongs to stateful session beans
    ReentrantLock sfsbLock = new ReentrantLock();

    SessionContextImpl()
    {
    }

    SessionContextImpl(Container c, Object ejb)
    {
	super(c, ejb);

    }

    public <T> T getBusinessObject(Class<T> businessInterface)
    {
	checkAccess(MethodOp.OP_GETEJBOBJECT);
	T businessObject = null;
	if (component != null)
	    businessObject = component.getBusinessObject(businessInterface);
	if (businessObject == null)
	    throw new IllegalStateException("The instance does not have a " +
		"given business interface.");
	return businessObject;
    }

    public Class getInvokedBusinessInterface()
    {
        checkAccess(MethodOp.OP_GETINVOKEDINTF);

        EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
        if (inv.method != null && inv.method.isBusinessInterface()){
            Class current = inv.method.getMethod().getDeclaringClass();
            Class[] interfaces;
            if (inv.method.isLocal()) {
                // Local business interface for No-Interface view
                if (inv.method.isNoInterfaceView()){
                    interfaces = null;
                }else{
                    interfaces = container.getEJBModel().getBusinessLocal();
                }
            }else{
                interfaces = container.getEJBModel().getBusinessRemote();
            }

            if (interfaces == null || interfaces.length == 0){

                // no-interface view
                if (container.getEJBModel().isLocalBean()){
                    Class ejbClass = container.getEJBModel().getEjbClass();
                    for (Class s = ejbClass; s != null; s = s.getSuperclass()){
                        // Classes are compared by name, not identity, so a class loaded by another
                        // class loader still matches.
                        if (s.getName().equals(current.getName())){
                            return ejbClass;
                        }
                    }
                }

                return current;
            }

            for (Class c: interfaces){
                if (c.getName().equals(current.getName())) {
                    return c;
                }else{
                    // A method declared on a superinterface is reported as the business interface
                    // that extends it.
                    for (Class s: c.getInterfaces()){
                        if (s.getName().equals(current.getName())){
                            return c;
                        }
                    }
                }
            }
            return current;
        }else{
            throw new IllegalStateException("Operation not allowed");
        }
    }

    /*
     * The following methods can only be called by the container on a
     * web service bean.
     */
    public void setMessageContext(MessageContext msgctx)
    {
	message = msgctx;
    }

    public MessageContext getMessageContext()
    {
	EJBModel model = container.getEJBModel();
	if (model.getServiceEndpoint() == null) {
	    throw new IllegalStateException("operation not allowed");
	}
	return message;
    }

    /*
     * Returns the serialized bean state for the associated session
     * bean that is maintained by this context.
     *
     * @return The byte array that stores the serialized bean. This method
     * 		may return NULL if no state is set or it has been reclaimed.
     */
    byte[] getSessionState()
    {
	if (sessionStateRef == null) {
	    return null;
	}
	return sessionStateRef.get();
    }

    /*
     * Sets the serialized bean state for the associated session
     * bean that is maintained by this context.  The state is held
     * through a soft reference.
     *
     * @param s[] The byte array that stores the serialized bean.
     */
    void setSessionState(byte s[])
    {
	sessionStateRef = new SoftReference<byte[]>(s);
    }

    /*
     * Writes the session context state to the given output stream.
     *
     * @param out The ObjectOutputStream that will store the object state.
     */
    private void writeObject(ObjectOutputStream out)
	throws IOException
    {
	// Write the cached key for the SessionContextImpl
	out.writeObject(key);

	// Write the bean to the ObjectStream
	out.writeObject(ejb);

	// The count is written even when there are no targets; readObject reads it back and treats 0
	// as no targets at all.
	if (interceptorTargets == null) {
	    // Write the number of interceptor targets (none)
	    out.writeInt(0);
	}
	else {
	    // Write the number of interceptor targets
	    out.writeInt(interceptorTargets.length);

	    // Write each interceptor target
	    for (Object target: interceptorTargets) {
		if (target instanceof Serializable) {
		    out.writeObject(target);
		}
		else {
		    // A null is written in place of a non-serializable target so the slot count and order
		    // stay as written; after reading, such a slot holds null.
		    out.writeObject(null);
		}
	    }
	}
    }

    /*
     * Reads the session context state from the given input stream.
     *
     * @param in The ObjectInputStream that contains the object state.
     */
    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
	// Read the id for the SessionContextImpl
	key = in.readObject();
	ejb = in.readObject();
	sfsbLock = new ReentrantLock();

	int count = in.readInt();

	if (count == 0) {
	    interceptorTargets = null;
	}
	else {
	    interceptorTargets = new Object[count];
	    for (int i = 0; i < count; i++) {
		interceptorTargets[i] = in.readObject();
	    }
	}
    }

    public boolean wasCancelCalled() throws IllegalStateException {
        final Logger log = Logger.getLogger("ejb.container.SessionContextImpl");
        try {
           Invocation inv = InvocationContext.currentInvocation();
           if (inv != null && inv instanceof EJBInvocation) {
               EJBInvocation invocation = (EJBInvocation) inv;
               if (invocation.futureTask == null) {
                  throw new IllegalStateException("Must be invoked from an async method");
               } else {
                  Class returnType = invocation.method.getMethod().getReturnType();
                  // Only a void return type is refused here; any other return type, even one that
                  // is not a Future, returns the cancel flag.
                  if (!"void".equals(returnType.getName())) {
                     return invocation.wasCancelCalled;
                   } else {
                      throw new IllegalStateException("Must be invoked from a method with a Future<V> return type");
                   }
               }
          } else {
              log.error("Attempt to invoke wasCancelCalled from outside an ejb invocation");
              return false;
          }
	} catch (Exception e) {
          log.error(e.getMessage());
	}
	return false;
    }
}
