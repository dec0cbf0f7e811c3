/*
 * Parses JNDI name strings into CompositeName objects, caching each result by its string in a
 * WeakHashMap so a repeated string returns the same Name instance.
 */
package com.fensalor.naming.jndi;

import java.util.WeakHashMap;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class CNParser implements NameParser{
    private WeakHashMap cache = new WeakHashMap();

    public synchronized Name parse(String name) throws NamingException{
        Name n = (Name)cache.get(name);
        if (n == null) {
            n = new CompositeName(name);
            cache.put(name, n);
        }

        return n;
    }
}
