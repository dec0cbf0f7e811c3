/*
 * Resolves names under the "java:" scheme by splitting off the first path segment and picking the
 * context that serves it. For comp, module and app it builds a fresh UnmodifiableContext over a
 * static provider shared by all instances. For global it looks up a fixed name through a new
 * InitialContext. Any other first segment falls to a TransientContext over the shared root
 * provider. getRootContext returns the chosen context together with the remaining name as a
 * ResolveResult.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.GenericURLContext;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

/**
 * Root naming URL context for the "java:" URL scheme.
 */
public class javaURLContext extends GenericURLContext {
    static final String JAVA_URL = "java:";
    static final String COMP  = "comp";
    static final String GLOBAL = "global";
    static final String APP    = "app";
    static final String MODULE = "module";

    /**
     * The name under which the context backing "java:global" is looked up.
     */
    public static final String FENSALOR_JEE6_GLOBAL_CONTEXT = "__fensalor__jee6__java__global";

    /**
     * These providers are static, so every javaURLContext instance works over the same four
     * provider objects.
     */
    private static ContextProvider root = new LocalContextProvider();
    private static ContextProvider comp = new ComponentContextProvider();
    private static ContextProvider module = new JavaModuleContextProvider();
    private static ContextProvider app = new JavaAppContextProvider();

    public javaURLContext(Hashtable env) {
        super(env);
    }

    protected @Override ResolveResult
    getRootContext(String name, Hashtable env) throws NamingException {
        // The prefix is added when absent so the colon search below finds the scheme separator;
        // "comp/env" becomes "java:comp/env".
        if (!name.startsWith(JAVA_URL)) {
            name = JAVA_URL + name;
        }

        Context ctx;
        // Everything up to and including the first colon is dropped; "java:comp/env/x" leaves
        // "comp/env/x", whose domain is "comp".
        int start = name.indexOf(':') + 1;
        name = name.substring(start, name.length());
        int slash = name.indexOf('/');
        String domain = slash == -1 ? name : name.substring(0, slash);

        // Each known domain strips itself and the slash, so "comp/env/x" resolves "env/x"; a bare
        // "java:comp" resolves the empty name, which denotes the context itself.
        if (domain.equals(COMP)) {
            if (slash != -1) {
                name = name.substring(slash + 1, name.length());
            } else {
                name = "";
            }
            ctx = getComponentContext(env);
        } else if (domain.equals(GLOBAL)) {
            if (slash != -1) {
                name = name.substring(slash + 1, name.length());
            } else {
                name = "";
            }
            ctx = getGlobalContext(env);
        } else if (domain.equals(APP)) {
            if (slash != -1) {
                name = name.substring(slash + 1, name.length());
            } else {
                name = "";
            }
            ctx = getAppContext(env);
        } else if (domain.equals(MODULE)) {
            if (slash != -1) {
                name = name.substring(slash + 1, name.length());
            } else {
                name = "";
            }
            ctx = getModuleContext(env);
        } else {
            // Unknown first segments keep the whole name after the colon, so "java:foo/bar"
            // resolves "foo/bar" against the root context.
            ctx = getJavaRootContext(env);
        }

        return new ResolveResult(ctx, name);
    }

    private Context getGlobalContext(Hashtable env) throws NamingException {
        // The global context is not held here but found through a new InitialContext with the same
        // environment; the cast throws if that binding is not a Context.
        return (Context) new InitialContext(env).lookup(FENSALOR_JEE6_GLOBAL_CONTEXT);
    }

    private Context getJavaRootContext(Hashtable env) throws NamingException {
        return new TransientContext(JAVA_URL, root, env);
    }

    private Context getComponentContext(Hashtable env) throws NamingException {
        // Each call wraps the shared provider in a new context object under a fixed name.
        return new UnmodifiableContext("java:comp", comp, env);
    }

    private Context getModuleContext(Hashtable env) throws NamingException {
        return new UnmodifiableContext("java:module", module, env);
    }

    private Context getAppContext(Hashtable env) throws NamingException {
        return new UnmodifiableContext("java:app", app, env);
    }

}
