package com.fensalor.jndi;

import com.fensalor.naming.jndi.CNContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class InitialContextFactory
    extends CNContextFactory
{

    @Override
    public Context getInitialContext(Hashtable env) throws NamingException {

        if (env != null) {
            String url = (String) env.get(Context.PROVIDER_URL);
            if (url != null && url.startsWith("rmi:" )) {
                url = "iiop:" + url.substring(4);
                // Written back into the caller's Hashtable, so the change stays after this call.
                env.put(Context.PROVIDER_URL, url);
            }
        }
        return super.getInitialContext(env);
    }
}
