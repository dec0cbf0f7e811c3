/*
 * Holds one depends-on entry of a session bean: its owner, the link text and, after a successful
 * resolve, the named bean. Resolution searches the bean list of an EJB-holding module. Equality
 * and hashing use only the link, so entries from different owners with the same link compare
 * equal.
 */
package com.fensalor.deploy.runtime;

/**
 * A depends-on entry of a singleton session bean, resolved to the bean it names.
 */
public class DependsOnDesc implements Resolveable {
    private final SessionBeanModel owner;
    private final String link;
    private EJBModel referent;

    public DependsOnDesc(SessionBeanModel owner, String link) {
        this.owner = owner;
        this.link = link;
    }

    public SessionBeanModel getOwner() {
        return owner;
    }

    public String getLink() {
        return link;
    }

    public EJBModel getReferent() {
        return referent;
    }

    public boolean isResolved() {
        return referent != null;
    }

    /**
     * Only modules that are EJBModelContainer are searched, and the first bean whose name equals
     * name wins. A failed search returns false and leaves any earlier referent in place.
     */
    public boolean resolve(J2EEModule module, String name) {
        if (module instanceof EJBModelContainer) {
            for (EJBModel ejb : ((EJBModelContainer)module).getEjbList()) {
                if (ejb.getName().equals(name)) {
                    referent = ejb;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DependsOnDesc && link.equals(((DependsOnDesc)o).link);
    }

    @Override
    public int hashCode() {
        return link.hashCode();
    }
}
