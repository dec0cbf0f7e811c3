package com.fensalor.deploy.runtime;

import java.lang.reflect.Modifier;

/**
 * Finds the classes of a web module the container creates besides the declared components:
 * listeners and JSP tag handlers. Their resource injections and lifecycle callbacks are
 * discovered.
 */
public class GeneralWebModuleDetector extends AbstractWebModuleDetector {
    @Override
    public String[] interestedInterfaces() {
        return new String[] {
            "javax.servlet.ServletContextListener",
            "javax.servlet.ServletContextAttributeListener",
            "javax.servlet.ServletRequestListener",
            "javax.servlet.ServletRequestAttributeListener",
            "javax.servlet.http.HttpSessionListener",
            "javax.servlet.http.HttpSessionAttributeListener",
            "javax.servlet.AsyncListener",
            "javax.servlet.jsp.tagext.JspTag",
        };
    }

    public void discover(WebModule module) {
        // Null when no classes were set for this detector; then nothing is discovered.
        if (getSatisfactoryClasses() == null)
            return;
        for (Class<?> c : getSatisfactoryClasses()) {
            int mod = c.getModifiers();
            // Interfaces and abstract classes cannot be instantiated by the container, so their
            // injections are not discovered.
            if (!c.isInterface() && !Modifier.isAbstract(mod))
                module.discoverClass(c);
        }
    }
}
