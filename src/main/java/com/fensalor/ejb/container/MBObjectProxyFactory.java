/*
 * Resolves a JNDI Reference whose "container" address names a managed bean container into that
 * container's local bean object. It returns null when the EJB service is absent or the name does
 * not resolve to a ManagedBeanContainer.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class MBObjectProxyFactory implements ObjectFactory{

    public Object getObjectInstance(Object obj, Name name, javax.naming.Context ctx, Hashtable env) 
        throws Exception{
        try{
		Reference ref = (Reference)obj;
		RefAddr containerAddr = ref.get("container");
		ref.get("localBean");
        String containerName = (String)containerAddr.getContent();
        EJBService ejbService = EJBService.getInstance();
        if (ejbService == null) {
            return null;
        }
        Container container = ejbService.getContainer(containerName);
        if (container == null || !(container instanceof ManagedBeanContainer)) {
            return null;
		}
		return (((ManagedBeanContainer)container).createLocalBeanProxy()).getLocalBeanObject();
        }catch(Exception ex){
            throw ex;
        }catch(Error ex){
            throw ex;
        }catch(Throwable ex){
            NamingException nex = new NamingException(ex.getMessage());
            nex.initCause(ex);
            throw nex;
        }
    }
}
