package com.fensalor.naming.jndi;

import java.util.WeakHashMap;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * The name parser implementation for java url context
 * and the initial java URL context.
 **/
public class DefaultParser implements NameParser{
    private WeakHashMap cache = new WeakHashMap();

    /**
     * Parse name into composite name.
     **/
    public synchronized Name parse(String name) throws NamingException{
        Name n = (Name)cache.get(name);
        if (n == null) {
            n = new CompositeName(name);
            cache.put(name, n);
        }

        return n;
    }
}
