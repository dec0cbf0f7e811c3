/*
 * Compiles XPath expressions against the DDBean navigator and shares each compiled instance
 * through a static weak-keyed cache. newInstance is the only way to build one: under the cache's
 * lock it returns a cached instance or compiles, stores and returns a new one.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.BaseXPath;
import com.fensalor.org.jaxen.JaxenException;

import java.util.WeakHashMap;

/**
 * Application specific XPATH expression performace booster.
 * As the class name, xpath is compiled for more efficicent reuse.
 */

public class DDBeanXPath extends BaseXPath
{
    private DDBeanXPath (String xpathExpr) throws JaxenException {
        super (xpathExpr, DDBeanNavigator.getInstance()) ;
    }

    public static DDBeanXPath newInstance (String xpathExpr) {
        synchronized (cache) {
            DDBeanXPath xpath = cache.get(xpathExpr) ;
            if (xpath == null) {
                try {
                    xpath = new DDBeanXPath(xpathExpr) ;
                } catch (JaxenException ex) {
                    // A bad expression becomes an unchecked IllegalArgumentException carrying the
                    // Jaxen message, so callers need no checked handler.
                    throw new IllegalArgumentException(ex.getMessage()) ;
                }
                cache.put(new String (xpathExpr), xpath) ;
            }
            return xpath ;
        }
    }

    private static WeakHashMap<String, DDBeanXPath> cache = new WeakHashMap<String, DDBeanXPath>() ;
}
