/*
 * Picks and instantiates the class loader delegate for a web module by class name. The name comes
 * from an init parameter, a system property or a built-in default, and may be short or fully
 * qualified. If the class cannot be found, is of the wrong type or cannot be instantiated, a
 * warning is logged and a CompositeLoaderDelegate is returned instead.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;

public class ServletClassLoaderDelegateFactory {

    /**
     * Used both as the init parameter name and as the system property name.
     */
    private static final String   SERVLET_CLASS_LOADER_DELEGATE = "com.fensalor.web.ServletClassLoaderDelegate";

    private static final String   DEFAULT_DELEGATE              = "com.fensalor.web.container.CompositeLoaderDelegate";

    private static Logger         log                           = Logger
                                                                        .getLogger("com.fensalor.web.container.ServletClassLoaderDelegateFactory");

    /**
     * The init parameter is tried first, then the system property, then the default. Short names
     * are expanded, e.g. "Composite" becomes com.fensalor.web.container.CompositeLoaderDelegate.
     * Every failure falls back to CompositeLoaderDelegate instead of throwing.
     */
    public static IServletClassLoaderDelegate createDelegate(WebModule webapp) {
        String delegate = webapp
                .getInitParameter(SERVLET_CLASS_LOADER_DELEGATE);
        if (delegate == null || delegate.length() == 0) {
            delegate = System.getProperty(SERVLET_CLASS_LOADER_DELEGATE);
        }
        // An empty system property is not replaced here; it becomes
        // "com.fensalor.web.container.LoaderDelegate".
        if (delegate == null) {
            delegate = DEFAULT_DELEGATE;
        }

        // Any name outside com.fensalor is treated as short, so "org.x.MyDelegate" becomes
        // "com.fensalor.web.container.org.x.MyDelegateLoaderDelegate", which is then not found and
        // falls back.
        if (!delegate.startsWith("com.fensalor")) {
            delegate = "com.fensalor.web.container." + delegate + "LoaderDelegate";

        }
        
        // This runs after expansion, so both "Integrate" and the full IntegrateLoaderDelegate name
        // end up as the composite delegate.
        if(delegate.indexOf("IntegrateLoaderDelegate") >= 0){
            delegate = "com.fensalor.web.container.CompositeLoaderDelegate";
        }

        Class<?> clazz = null;
        try {
            clazz = Class.forName(delegate);
        } catch (ClassNotFoundException e) {
            log.warning("error occured, use default delegate insted", e);
            return new CompositeLoaderDelegate();
        }

        // The type is checked before any instance is created, so a class that exists but has the
        // wrong type is never constructed.
        if (!IServletClassLoaderDelegate.class.isAssignableFrom(clazz)) {
            log
                    .warning("the clazz "
                            + clazz.getName()
                            + " is not a instance of IServletClassLoaderDelegate, use default delegate insted");
            return new CompositeLoaderDelegate();
        }
        try {
            // Needs an accessible no-argument constructor; otherwise the exceptions below lead to
            // the fallback.
            return (IServletClassLoaderDelegate) clazz.newInstance();
        } catch (InstantiationException e) {
            log.warning("error occured, use default delegate insted", e);
        } catch (IllegalAccessException e) {
            log.warning("error occured, use default delegate insted", e);
        }
        return new CompositeLoaderDelegate();
    }
}
