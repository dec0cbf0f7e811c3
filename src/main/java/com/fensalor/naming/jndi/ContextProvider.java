package com.fensalor.naming.jndi;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * The ContextProvider interface implements
 * the underlying staff of ContextImpl class.
 * different namespace has its own context provider that implement this interface.
 **/
public interface ContextProvider {
    /**
     * Get object specified by name.
     **/
    public Object lookup(String name) throws NamingException;
	
    /**
     * Bind object with specified name.
     **/
    public void bind(String name, Object obj) throws NamingException;
	
    /**
     * Rebind object with specified name
     **/
    public void rebind(String name, Object obj) throws NamingException;
	
    /**
     * Remove binding for specified name.
     **/
    public void unbind(String name) throws NamingException;
	
    /**
     * List bindings.
     **/
    public NameClassPair[] list() throws NamingException;

    /**
     * Create new subcontext with specified name.
     **/
    public ContextProvider createSubcontext(String name) throws NamingException;
	
    /**
     * Destroy subcontext with specified name.
     **/
    public void destroySubcontext(String name) throws NamingException;

    /**
     * Returns true if the context is empty,
     * otherwise returns false.
     **/
    public boolean isEmpty() throws NamingException;
	
    /**
     * Close the context.
     **/
    public void close() throws NamingException;
}
