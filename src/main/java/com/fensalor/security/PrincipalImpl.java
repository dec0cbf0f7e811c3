/*
 * Represents a principal by name and an optional realm, and cuts a distinguished name down to its
 * CN value. Equality accepts a name given either as a bare common name or inside a DN, and unwraps
 * sun.security.x509.X500Name peers through reflection when that class can be loaded.
 */
package com.fensalor.security;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.Principal;

/**
 * A named principal, optionally bound to a realm.
 */
public class PrincipalImpl implements Principal, Serializable {
    String name;
    String realmName;

    private static final long serialVersionUID = 4009675086990852801L;

    /**
     * Class name that is mixed into hashCode when no realm is set.
     */
    private final String principalType = getClass().getName();
    /**
     * Shared statics filled by every constructor; they stay null if the class or method cannot be
     * found.
     */
    static Class x500Name = null;
    static Method getCommonName = null;

    public PrincipalImpl(String name) {
        try {
            Class clazz = Class.forName("sun.security.x509.X500Name");
            getCommonName = clazz.getMethod("getCommonName");
            x500Name = clazz;
        } catch (Exception _ignore) {}

        this.name = name;
        // For example "CN=alice,OU=dev" becomes "alice", while "OU=dev,CN=alice" has no comma
        // after the CN and is kept whole.
        if (name != null) {
            int s = name.indexOf("CN=");
            if (s != -1) {
                int es = name.indexOf(",", s);
                if (es != -1)
                    this.name = name.substring(s + 3, es);
            }
        }
    }

    public PrincipalImpl(String name, String realmName) {
        this(name);
        this.realmName = realmName;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Principal))
            return false;

        if (obj instanceof PrincipalImpl) {
            String peerRealm = ((PrincipalImpl)obj).getRealmName();
            // Realms are compared only when this principal has one; a realm-less principal ignores
            // the peer's realm.
            if (realmName != null && !realmName.equals(peerRealm))
                return false;
        }

        String peerName = ((Principal)obj).getName();
        try {
            if (getCommonName != null && x500Name != null && x500Name.isAssignableFrom(obj.getClass()))
                peerName = (String)getCommonName.invoke(obj);
        } catch (Exception _ignore) {}
        // Matches exact names, or a bare name against a DN containing "CN=name,", in either
        // direction.
        return (name.equals(peerName) 
                || name.indexOf("CN=" + peerName + ",") != -1
                || peerName.indexOf("CN=" + name + ",") != -1);
    }

    public String getName() {
        // Applies the same CN reduction as the constructor and writes the result back to the
        // field.
        if (name != null) {
            int s = name.indexOf("CN=");
            if (s != -1) {
                int es = name.indexOf(",", s);
                if (es != -1)
                    name = name.substring(s + 3, es);
            }
        }
        return name;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String name) {
        realmName = name;
    }
    
    public int hashCode() {
        // The realm-less hash includes the class name, so equal names in different subclasses hash
        // differently.
        if (realmName != null)
            return (name + realmName).hashCode();
        else
            return (principalType + name).hashCode();
    }

    public String toString() {
        if (realmName != null)
            return name + "[" + realmName + "]";
        else
            return name;
    }

}
