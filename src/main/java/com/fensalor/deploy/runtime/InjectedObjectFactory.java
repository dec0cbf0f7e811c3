/*
 * Resolves a JNDI Reference by its "name" address against the environment context of the
 * invocation running on the current thread. It returns that entry's injected object.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns a Reference with a "name" address into the injected object of the environment entry of
 * that name in the current invocation.
 */
public class InjectedObjectFactory implements ObjectFactory {
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env)
        throws Exception {
        // Returning null tells the naming layer this factory cannot build the object.
        if (!(obj instanceof Reference))
            return null;
        RefAddr addr = ((Reference)obj).get("name");
        if (addr == null)
            return null;
        String refName = (String)addr.getContent();
        Invocation inv = InvocationContext.currentInvocation();
        EnvContext envctx = (inv == null) ? null : inv.getEnvContext();
        NamedObject ref = (envctx == null) ? null : envctx.getNamedObject(refName);
        // Also reached when no invocation is running on the thread or it has no environment
        // context.
        if (ref == null)
            throw new NameNotFoundException(refName);
        return ref.getInjectedObject(null);
    }
}
