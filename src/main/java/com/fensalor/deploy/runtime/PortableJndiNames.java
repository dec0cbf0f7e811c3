/*
 * Holds the global, application and module forms of a portable JNDI name and derives suffixed
 * copies of all three.
 */
package com.fensalor.deploy.runtime;

public class PortableJndiNames implements Cloneable {
    public String globalName;
    public String appName;
    public String moduleName;

    /**
     * Works on a shallow clone, so the receiver is left unchanged. For example, "a/Bean" with
     * suffix "!Foo" becomes "a/Bean!Foo" in each field.
     */
    public PortableJndiNames append(String suffix) {
        PortableJndiNames newNames = clone();
        newNames.globalName += suffix;
        newNames.appName += suffix;
        newNames.moduleName += suffix;
        return newNames;
    }

    @Override
    public PortableJndiNames clone() {
        try {
            return (PortableJndiNames) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();  // impossible
        }
    }
}
