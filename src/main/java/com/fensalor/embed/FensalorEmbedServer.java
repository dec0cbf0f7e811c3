package com.fensalor.embed;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

/**
 * The server embedded in the caller's JVM. One instance at a time: getInstance makes it on first
 * use with the given properties (com.fensalor.home, com.fensalor.domain.home, fensalor.user,
 * fensalor.password; system properties fill what is missing) and the caller's context class loader;
 * when its server has stopped, the next getInstance makes a new one. Like the domain's start
 * script, it sets the JVM's JNDI factories if they are not set.
 */
public abstract class FensalorEmbedServer {

    private static FensalorEmbedServer instance;

    /** Run when the server has stopped. */
    protected Runnable shutdownHook;
    /** The loader the server runs with (thread context loader of its threads). */
    protected ClassLoader serverLoader;
    /** The properties the server was made with. */
    protected Map initProps;

    public static synchronized FensalorEmbedServer getInstance(Map props) {
        if (instance == null) {
            // what the domain's start script passes to a server's JVM
            if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
            if (System.getProperty(Context.URL_PKG_PREFIXES) == null)
                System.setProperty(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
            final FensalorEmbedServer server = new EmbedServer();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            server.serverLoader = (loader != null) ? loader : FensalorEmbedServer.class.getClassLoader();
            server.initProps = (props == null) ? new HashMap() : new HashMap(props);
            server.shutdownHook = new Runnable() {
                public void run() {
                    synchronized (FensalorEmbedServer.class) {
                        if (instance == server)
                            instance = null;
                    }
                }
            };
            instance = server;
        }
        return instance;
    }

    protected abstract EJBContainer createEJBContainer(Map props) throws EJBException;

    public abstract boolean start(boolean wait) throws Exception;

    public abstract void stop(boolean wait) throws Exception;

    public abstract Context getContext() throws NamingException;

    public abstract void login() throws LoginException;

    public abstract void logout();
}
