/*
 * Turns a reference into the object named by its "url" address: the URL chooses a context, and
 * that context then looks up the whole URL. The context is the JNDI URL context for the URL's
 * scheme if one exists, else a context stored in the environment under
 * "fensalor.naming.initial.context", else the default initial context built from the environment.
 */
package com.fensalor.naming.jndi.factories;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

public class RefObjectFactory implements ObjectFactory {
    
    public Object getObjectInstance(Object obj, Name name,
                                    Context ctx, Hashtable env)
        throws Exception
    {
        Reference ref = (Reference)obj;
        String url = (String)ref.get("url").getContent();
        Context nctx = getInitCtx(url, env);
        return nctx.lookup(url);
    }

    private Context getInitCtx(String name, Hashtable env)
        throws NamingException
    {
        Context ctx = null;
        String scheme = getURLScheme(name);
        if (scheme != null) {
            ctx = NamingManager.getURLContext(scheme, env);
            if (ctx != null) {
                return ctx;
            }
        }
        if (env != null) {
            ctx = (Context)env.get("fensalor.naming.initial.context");
            if (ctx != null) {
                return ctx;
            }
        }
        ctx = NamingManager.getInitialContext(env);
        return ctx;
    }

    private String getURLScheme(String url) { 
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        if (colon > 0 && (slash == -1 || colon < slash)) {
            return url.substring(0, colon);
        }
        return null;
    }
}
