/*
 * Supplies Weld with singletons that keep values in two tables: one keyed by the caller's id, and
 * one for the special STATIC_INSTANCE id keyed by the string form of a class loader. For
 * STATIC_INSTANCE, each call walks up from the thread context class loader to the first
 * application DynamicClassLoader, so code within one application shares an instance while
 * different applications keep separate ones. Class loader access goes through doPrivileged when a
 * security manager is installed.
 */
package com.fensalor.cdi;

import com.fensalor.org.jboss.weld.bootstrap.api.Singleton;
import com.fensalor.org.jboss.weld.bootstrap.api.SingletonProvider;
import com.fensalor.util.DynamicClassLoader;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Map;

public class FensalorSingletonProvider extends SingletonProvider {

    public static final String CONTEXT_ID_KEY = "WELD_CONTEXT_ID_KEY";
    public static final String STATIC_INSTANCE = "STATIC_INSTANCE";

    @Override
    public <T> Singleton<T> create(Class<? extends T> expectedType) {
        return new FensalorSingleton<T>();
    }

    private static class FensalorSingleton<T> implements Singleton<T> {

        /**
         * Hashtable makes each single get, put and remove synchronized.
         */
        private final Map<String, T> store = new Hashtable<String, T>();
        private final Map<String, T> static_store = new Hashtable<String, T>();
        /**
         * Object's class loader is the bootstrap loader, reported as null, so the parent walk in
         * getClassLoaderId stops once getParent returns null.
         */
        private static ClassLoader bootstrapCL;

        static {
	    SecurityManager sm = System.getSecurityManager();
	    bootstrapCL =
		sm != null ?
		AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
		    public ClassLoader run() {
			return Object.class.getClassLoader();
		    }
		}) : Object.class.getClassLoader();
        }

        @Override
        public T get(String id) {
            T instance = null;
            // id must be non-null, since equals is called on it.
            if (id.equals(STATIC_INSTANCE)) {
                String cid = getClassLoaderId();
                instance = static_store.get(cid);
            } else
                instance = store.get(id);

            // A missing entry throws IllegalStateException rather than returning null.
            if (instance == null) {
                throw new IllegalStateException("Singleton not set for " + id);
            }
            return instance;
        }

        @Override
        public boolean isSet(String id) {
            if (id.equals(STATIC_INSTANCE)) {
                String cid = getClassLoaderId();
                return static_store.containsKey(cid);
            } else
                return store.containsKey(id);
        }

        @Override
        public void set(String id, T object) {
            if (id.equals(STATIC_INSTANCE)) {
                String cid = getClassLoaderId();
                static_store.put(cid, object);
            } else
                store.put(id, object);
        }

        @Override
        public void clear(String id) {
            if (id.equals(STATIC_INSTANCE)) {
                String cid = getClassLoaderId();
                static_store.remove(cid);
            } else
                store.remove(id);
        }

        private String getClassLoaderId() {

	    SecurityManager sm = System.getSecurityManager();
	    ClassLoader tccl =
		sm != null ?
		AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
		    public ClassLoader run() {
			return Thread.currentThread().getContextClassLoader();
		    }
		}) : Thread.currentThread().getContextClassLoader();

	    if (tccl == null) {
		throw new RuntimeException(
		    "Thread's context class loader is null");
	    }

	    // Walk 'up' tccl parent chain until finding an application
	    // DynamicClassLoader
	    ClassLoader cl = tccl;
	    // Example: if the context loader's parent is an application DynamicClassLoader, that
	    // parent's toString() becomes the key, so every child loader of that application maps to
	    // the same slot.
	    while(cl != bootstrapCL) {
		if(cl instanceof DynamicClassLoader &&
		   ((DynamicClassLoader) cl).isAppClassLoader()) 
		    return cl.toString();
		cl = getParent(cl);
	    }

	    // Without an application loader in the chain, the context loader itself is the key; two
	    // loaders with equal toString() output would share a slot.
	    return tccl.toString();
        }

	private ClassLoader getParent(final ClassLoader cl) {
	    SecurityManager sm = System.getSecurityManager();
	    return sm != null ?
		AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
		    public ClassLoader run() {
			return cl.getParent();
		    }
		}) : cl.getParent();
	}
    }
}
