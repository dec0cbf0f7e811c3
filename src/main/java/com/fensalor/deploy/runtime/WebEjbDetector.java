package com.fensalor.deploy.runtime;

/**
 * Finds the enterprise beans packaged in a web module (Servlet 3.0 / EJB 3.1 lite) and adds
 * them to the module's EJB module. A bean declared in WEB-INF/ejb-jar.xml keeps that entry.
 */
public class WebEjbDetector extends AbstractWebModuleDetector {
    @Override
    public String[] interestedAnnotations() {
        return new String[] {
            "javax.ejb.Stateless", "javax.ejb.Stateful", "javax.ejb.Singleton",
            "javax.ejb.MessageDriven", "javax.annotation.ManagedBean",
        };
    }

    public void discover(WebModule module) {
        // Null or empty means no bean classes were found.
        if (getSatisfactoryClasses() == null || getSatisfactoryClasses().isEmpty())
            return;
        EJBModule ejbModule = module.getEJBModule();
        for (Class<?> c : getSatisfactoryClasses()) {
            EJBModel model = ejbModule.discoverEJB(c);
            // A class that discoverEJB does not take as a bean gives null; an entry already
            // present under the same name is left as is.
            if (model != null && ejbModule.getEjb(model.getName()) == null)
                ejbModule.addEjb(model);
        }
    }
}
