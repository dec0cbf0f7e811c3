/*
 * Maps naming contexts to object ids in a POA that keeps no servants and acts as that POA's
 * servant locator, so preinvoke turns each request's object id back into a context. A context with
 * a namespace is keyed by "NC:" plus the namespace name. A context without one (an orphan) gets
 * "T:" plus a counter, remembered per instance. createRef can mint a reference before addContext
 * registers the context, but requests on it fail with OBJECT_NOT_EXIST until then. Lookup, add,
 * remove and key generation all lock this manager.
 */
package com.fensalor.naming.ins;

import com.fensalor.naming.ins.ext.JNamingContextHelper;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.NamingContext;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * 管理工具，以管理孤立(Orphan)和活动(Alive)的Context。<br>
 * 孤立的 Context 是指其命名空间为 null 的 Context。<br>
 * 活动的 Context 是指其命名空间非 null 的 Context.<br>
 * @see TransientNamingContext
 */
public class ContextManager extends LocalObject implements ServantLocator {
    private POA nsPOA;
    /**
     * Holds the registered contexts by object key; this is the only table preinvoke consults.
     */
    private Map<ObjectKey, TransientNamingContext> contexts;
    /**
     * Holds keys already given to orphan contexts, looked up by instance identity rather than
     * equals, so one instance keeps one key across calls.
     */
    private Map<TransientNamingContext, ObjectKey> orphanKeys;
    private static final String CONTEXT_KEY_PREFIX = "NC:";
    private static final String ORPHAN_KEY_PREFIX = "T:";
    /**
     * Holds the next orphan number; it only grows, so orphan keys are not reused within one
     * manager.
     */
    private int counter;

    private ContextManager(POA poa) {
        nsPOA = poa;
        contexts = new HashMap<>();
        orphanKeys = new IdentityHashMap<>();
    }

    /**
     * 新建一个 ContextManger.<br>
     * 在根 POA 下创建名字空间服务 POA，并把新建的 ContextManager 设为其 Servant 管理器。
     * @param orb 用以获得根 POA 的 ORB
     * @param serviceName 名字空间服务 POA 的名字。
     * @return ContextManger 的实例
     */
    public static ContextManager newInstance(ORB orb, String serviceName) {
        try {
            POA rootPOA = (POA)orb.resolve_initial_references("RootPOA");
            
            //为 org.omg.CosNaming.NamingContext 创建 Servant.
            Policy[] policies = new Policy[] {
                rootPOA.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                rootPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                rootPOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)
            };
            // NON_RETAIN with USE_SERVANT_MANAGER makes the POA ask the servant manager on every
            // request. USER_ID lets createRef build references from chosen key bytes.
            POA nsPOA = rootPOA.create_POA(serviceName, null, policies);
            nsPOA.the_POAManager().activate();
            ContextManager ctxmgr = new ContextManager(nsPOA);
            // Installing this manager is what routes the POA's requests to preinvoke; any failure
            // while building the POA is rethrown as INTERNAL with its cause.
            nsPOA.set_servant_manager(ctxmgr);
            return ctxmgr;
        } catch (Exception ex) {
            INTERNAL ex2 = new INTERNAL();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    /** 实现ServantLocator的preinvoke方法 */
    public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) {
        // The lookup holds the same lock as the methods that change contexts.
        ObjectKey key = new ObjectKey(oid);
        // Only the map read is locked; getServant is called outside the lock.
        TransientNamingContext context;
        synchronized (this) {
            context = contexts.get(key);
        }
        // A context that was removed or never added is reported to the client as OBJECT_NOT_EXIST.
        if (context == null) { //没有这样的 Context 了
            throw new OBJECT_NOT_EXIST();
        }

        return context.getServant();
    }

    /** 实现ServantLocator的postinvoke方法 */
    public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {
    }

    /**
     * 新增加一个 Context.<br>
     * 若该 Context 已有命名空间，则不再保留其孤立 Key。
     */
    public synchronized void addContext(TransientNamingContext context) {
        // For an orphan this reuses or creates its "T:" key; for a named context the key is
        // rebuilt from the namespace each time.
        ObjectKey key = getObjectKey(context);
        contexts.put(key, context);
        // Once a context has a namespace, its orphan key is forgotten, so a later orphan key for
        // it would be a fresh number.
        if (context.getNamespace() != null) {
            orphanKeys.remove(context);
        }
    }

    /**
     * 删除一个 Context.
     */
    public synchronized void removeContext(TransientNamingContext context) {
        // Removal compares every stored value by identity, so the context goes away under every
        // key it was stored under, such as both an old "T:" key and an "NC:" key.
        for (Iterator<TransientNamingContext> it = contexts.values().iterator(); it.hasNext(); ) {
            if (it.next() == context) {
                it.remove();
            }
        }
        orphanKeys.remove(context);
    }

    /**
     * 通过 org.omg.CosNaming.NamingContext 的引用，
     * 获取对应的 Context.
     * @param ncRef org.omg.CosNaming.NamingContext 的引用
     * @return 对应的 Context，找不到时为 null
     */
    public synchronized TransientNamingContext getContext(org.omg.CORBA.Object ncRef) {
        try {
            // A reference that does not belong to this POA makes reference_to_id throw, and that
            // case is turned into null like an unregistered key.
            byte[] oid = nsPOA.reference_to_id(ncRef);
            if (oid == null)
                return null;

            ObjectKey key = new ObjectKey(oid);
            return contexts.get(key);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 为指定的名字空间生成一个 NamingContext 引用。
     * @param context 该引用对应的名字空间
     * @return NamingContext 引用
     */
    public synchronized NamingContext createRef(TransientNamingContext context) {
        try {
            // The reference carries the same key bytes that addContext stores, plus the
            // JNamingContext repository id, and nothing is activated here.
            ObjectKey objKey = getObjectKey(context);
            byte[] oid = objKey.getBytes();
            String rep_id = JNamingContextHelper.id();
            org.omg.CORBA.Object objRef = nsPOA.create_reference_with_id(oid, rep_id);
            NamingContext ncRef = JNamingContextHelper.narrow(objRef);
            return ncRef;
        } catch (Exception ex) {
            throw new INTERNAL();
        }
    }

    /**
     * 为指定的 TransientNamingContext 生成一个 Servant Key.
     */
    private ObjectKey getObjectKey(TransientNamingContext context) {
        // For example, namespace "a/b" yields key "NC:a/b". The first orphan gets "T:0" and the
        // next gets "T:1", while repeated calls for the same orphan return its stored key.
        String namespace = context.getNamespace();
        ObjectKey key;
        if (namespace == null) {
            //如果该 TransientNamingContext 是孤立的，
            //为其生成唯一的号码。
            key = orphanKeys.get(context);
            if (key == null) {
                key = new ObjectKey(ORPHAN_KEY_PREFIX + counter++);
                orphanKeys.put(context, key);
            }
        } else {
            //用名字空间的名字作为 Key (或其一部分)。
            key = new ObjectKey(CONTEXT_KEY_PREFIX + namespace);
        }
        return key;
    }
}
