/*
 * Serializable form of a remote EJB object proxy. It stores the proxy and adapter class names, the
 * remote interface names, an IOR string and a container name. On deserialization, readResolve
 * swaps in a live proxy. To build it, getProxy loads the interfaces and then the adapter and proxy
 * classes, generating any missing class with EJBProxyGenerator and defining it in a
 * DynamicClassLoader. It then turns the IOR into a CORBA reference narrowed to the adapter and
 * sets that reference as the proxy's target.
 */
package com.fensalor.ejb.container;

import com.fensalor.corba.ORBManager;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.generator.EJBProxyGenerator;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.util.DynamicClassLoader;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.ejb.EJBException;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

public
class MarshalledEJBObjectProxy implements Serializable{
    private String proxyName;
    private String adapterName;
    private String remoteInterfaces[];
    private String remoteIOR;
    private String containerName;
    /**
     * Transient and filled lazily by getEjbClassLoader, so each deserialized copy looks the loader
     * up again.
     */
    private transient ClassLoader ejbCL;
    

    public MarshalledEJBObjectProxy(String proxyName,
				    String adapterName, 
				    String remoteInterfaces[],
				    String remoteIOR,
					String containerName){
	this.proxyName = proxyName;
	this.adapterName = adapterName;
	this.remoteInterfaces = remoteInterfaces;
	this.remoteIOR = remoteIOR;
	this.containerName = containerName;
    }

    public Object getProxy(){
	try {
	    // Checked exceptions from the lookups arrive wrapped in PrivilegedActionException and are
	    // rethrown as EJBException with the original cause.
	    return AccessController.doPrivileged(new PrivilegedExceptionAction(){
		public Object run() throws Exception{
		    DynamicClassLoader loader = getClassLoader();
	    
		    Class interfaces[] = loadInterfaces(loader, remoteInterfaces);

		    Class adapterClass = loadAdapterClass(loader, adapterName, interfaces);

		    Class proxyClass = loadProxyClass(loader,
		                                      proxyName, 
                                              adapterClass,
                                              interfaces);

		    EJBObjectProxy proxy = (EJBObjectProxy)proxyClass.newInstance();

		    EJBObjectAdapter target = loadTarget(adapterClass, remoteIOR);
		    proxy._setTarget(target);

		    return proxy;
		}
	    });
	}catch(PrivilegedActionException ex){
	    throw new EJBException(ex.getException());
	}
    }

    /**
     * Replaces the deserialized holder with the live proxy, so readers of the stream receive the
     * proxy object.
     */
    private Object readResolve(){
		return getProxy();
    }

    private DynamicClassLoader getClassLoader(){

        ClassLoader ccl = Thread.currentThread().getContextClassLoader();

        // Walks the parent chain and uses the nearest DynamicClassLoader. If there is none, a new
        // one is created and left installed as the thread's context loader.
        for(ClassLoader cl = ccl; cl != null; cl = cl.getParent()){
            if(cl instanceof DynamicClassLoader)
                return (DynamicClassLoader)cl;
        }

        DynamicClassLoader dcl = new DynamicClassLoader(ccl);
        Thread.currentThread().setContextClassLoader(dcl);

        return dcl;
    }

    /**
     * When the given loader cannot find a name, the container loader is tried; a
     * ClassNotFoundException from that loader propagates.
     */
    private Class[] loadInterfaces(ClassLoader loader, String[] names) throws ClassNotFoundException{
		Class[] result =new Class[names.length];
		for(int i=0;i<names.length;i++){
			try{
				result[i] = loader.loadClass(names[i]);
			}catch(ClassNotFoundException ex){
				ClassLoader  ejbCL=getEjbClassLoader();
				if(ejbCL !=null){
					result[i] = ejbCL.loadClass(names[i]);
				}
			}
		}
		return result;
    }

    /**
     * Lookup order: the dynamic loader; then, only outside an active invocation, the container
     * loader (its failures are ignored); finally, generated bytecode defined in the dynamic
     * loader.
     */
    private Class loadAdapterClass(DynamicClassLoader loader, String name, Class[] interfaces)
    throws ClassNotFoundException{
    	try{
            return loader.loadClass(name);
    	}catch(ClassNotFoundException ex){
    		if(InvocationContext.currentInvocation()==null){
        		try{
	        		ClassLoader  ejbCL=getEjbClassLoader();
	        		if(ejbCL !=null){
	        			return ejbCL.loadClass(name);
	        		}
        		}catch (ClassNotFoundException e){
                    	// Ignore
                }	
        	}
            	byte[] bytes = EJBProxyGenerator.generateAdapter(name, interfaces);
            	return loader.addClass(name, bytes);
        }
    }

    /**
     * Same lookup order as for the adapter. A generated proxy is built against the adapter class
     * and the interfaces.
     */
    private Class loadProxyClass(DynamicClassLoader loader, String name, Class adapterClass, Class[] interfaces)
    throws ClassNotFoundException{
		try{
		    return loader.loadClass(name);
		}catch(ClassNotFoundException ex){
			if(InvocationContext.currentInvocation()==null){
				try{
	        		ClassLoader  ejbCL=getEjbClassLoader();
	        		if(ejbCL !=null){
	        			return ejbCL.loadClass(name);
	        		}				
				}catch (ClassNotFoundException e){
                	// Ignore
                }	
			}
		   
		    byte[] bytes = EJBProxyGenerator.generateProxy(name, adapterClass, interfaces);
		    return loader.addClass(name, bytes);
		}
    }

    private EJBObjectAdapter loadTarget(Class adapterClass, String remoteIOR) {
		{
			ORB orb = ORBManager.getORB(null, -1);
			
			org.omg.CORBA.Object objRef = null;
			// Outside an invocation, the IOR is resolved and narrowed with the container loader as
			// context loader, and the old one is restored afterwards. A NoClassDefFoundError falls
			// through to the plain path, which reuses objRef if it was already resolved.
			if(InvocationContext.currentInvocation()==null){
				ClassLoader  ejbCL=getEjbClassLoader();
		    	if(ejbCL !=null){
		    		
		    		ClassLoader  oldCcl =Thread.currentThread().getContextClassLoader();
		    		try{
		    			Thread.currentThread().setContextClassLoader(ejbCL);
			    		objRef = orb.string_to_object(remoteIOR);
			    		return (EJBObjectAdapter)PortableRemoteObject.narrow(objRef, adapterClass);		    			
		    		}catch(NoClassDefFoundError er){
		    			
		    		}finally{
		    			Thread.currentThread().setContextClassLoader(oldCcl);
		    		}
		    	}
			}
		    if(objRef == null){
		    	objRef = orb.string_to_object(remoteIOR);
		    }

		    return (EJBObjectAdapter)PortableRemoteObject.narrow(objRef, adapterClass);
		}
    }
	/**
	 * Returns null when there is no container name, manager or matching container. A null result
	 * is not stored, so later calls look again.
	 */
	private ClassLoader getEjbClassLoader() {
		if(ejbCL==null){
			//对Bean级别的Proxy,反序列化时，使用bean的ClassLoader
			if(containerName!=null){
				EJBManager ejbManager = EJBService.getEJBManager();
				if(ejbManager!=null){
					Container cont = ejbManager.getContainer(containerName);
					if(cont!=null){
						ejbCL=cont.getClassLoader();
					}
				}
			}
		}
		return ejbCL;
	}
}
