/*
 * Resolves a JNDI Reference for a stateful session bean into a usable object. The reference's
 * "container" address names the target container. If the "factoryIOR" address is missing, or the
 * local-invocation option is on, the in-process EJBService is tried first, and a StatefulContainer
 * there builds the proxy. Otherwise, or when no local stateful container is found, the IOR string
 * is turned into a CORBA object through the inherited ORB. That object is narrowed to
 * EJBObjectFactory and asked to create the EJB object for the container name.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;
import com.fensalor.naming.jndi.factories.ORBObjectFactory;
import com.fensalor.server.VMOptions;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

/**
 * 用于生成有状态session bean引用的工厂。
 */
public class EJBObjectProxyFactory extends ORBObjectFactory {
    /**
     * 生成有状态session bean的引用: 本地业务对象代理、本地bean对象、
     * 远程业务对象代理, 或通过ORB远程创建的EJB对象.
     *
     * @param obj 对象工厂生成对象需要的信息
     * @param name 命名上下文中指定对象的名称
     * @param ctx 指定对象所在的上下文
     * @param env 对生成对象有影响的环境修饰项
     * @return 生成的EJB对象
     * @throws Exception 如果对象生成失败
     */
    public Object getObjectInstance(Object obj, Name name,
                                    javax.naming.Context ctx, Hashtable env)
        throws Exception
    {
        try {
            Reference ref = (Reference)obj;
            RefAddr containerAddr = ref.get("container");
            RefAddr factoryIORAddr = ref.get("factoryIOR");
            RefAddr localBean = ref.get("localBean");

            // The "container" address is read unconditionally, so every reference handled here
            // must carry it.
            String containerName = (String)containerAddr.getContent();

            // 如果没有factoryIOR或者开启了本地调用优化,
            // 尝试通过EJBService在本地获取该对象.

            if (factoryIORAddr == null || VMOptions.componentInvocationNamingLocalOptimize()) {
                EJBService ejbService = EJBService.getInstance();
                if (ejbService != null) {
                    Container container = ejbService.getContainer(containerName);
                    if (container != null && container instanceof StatefulContainer) {
                        // With no IOR only a local result is possible: a present "localBean"
                        // address (whatever its value) selects the no-interface bean object,
                        // otherwise the local business proxy. With an IOR but the optimization on,
                        // a remote business proxy is built locally and the ORB is skipped.
                        if (factoryIORAddr == null) {
                            if (localBean == null) {
                                return ((StatefulContainer) container).createBusinessLocalObjectProxy();
                            } else {
                                return ((StatefulContainer) container).createLocalBeanProxy().getLocalBeanObject();
                            }
                        } else {
                            return ((StatefulContainer) container).createBusinessRemoteObjectProxy();
                        }
                   }
                }
            }

            // 否则通过ORB从远程获取对象
            if (factoryIORAddr == null) {
                // Reached only when there is no IOR and no local StatefulContainer answered, so
                // the name cannot be resolved at all.
                throw new NameNotFoundException(name == null ? null : name.toString());
            }
            ORB orb = getORB(ref, env);
            org.omg.CORBA.Object objref = 
                                orb.string_to_object((String)factoryIORAddr.getContent());
            // narrow converts the generic CORBA reference into an EJBObjectFactory stub, and fails
            // if the remote object is not of that type.
            EJBObjectFactory factory = (EJBObjectFactory)
                PortableRemoteObject.narrow(objref, EJBObjectFactory.class);
            return factory.createEJBObject(containerName);
        } catch (Exception ex) {
            // Exceptions and Errors pass through unchanged; only other Throwables are wrapped in a
            // NamingException with the cause kept, so the declared "throws Exception" holds.
            throw ex;
        } catch (Error ex) {
            throw ex;
        } catch (Throwable ex) {
            NamingException nex = new NamingException(ex.getMessage());
            nex.initCause(ex);
            throw nex;
        }
    }
}
