/*
 * Wraps one parsed deployment descriptor root with a module type and an optional class loader, and
 * answers descriptor queries by delegating to that root. The constructor registers the new object
 * with its root, so the root can reach back to its module. Archive-entry access and
 * additional-descriptor lookups are not backed by data here and return null or throw.
 */
package com.fensalor.deploy.model;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.exceptions.DDBeanCreateException;
import javax.enterprise.deploy.shared.ModuleType;

/**
 * Classes implementing the DeployableObject interface allow tools
 * to access and update the standard deployment descriptor associated
 * with a Java EE module.
 */

public class DeployableObjectImpl implements DeployableObject
{
    //
    // methods from javax.enterprise.deploy.model.DeployableObject

    public ModuleType
    getType () { return type ; }

    public DDBeanRoot
    getDDBeanRoot () { return root ; }

    public DDBeanRoot
    getDDBeanRoot (String filename)
        throws FileNotFoundException, DDBeanCreateException
    {
        // Every call throws, whatever the file name.
        throw new DDBeanCreateException() ;
    }

    public DDBean[]
    getChildBean (String xpath) {
        return root.getChildBean(xpath) ;
    }

    public String[]
    getText (String xpath) {
        return root.getText(xpath) ;
    }

    /**
     * No DTD version is tracked, so this is always null.
     */
    public String
    getModuleDTDVersion () { return null ; }

    public Class
    getClassFromScope (String className) {
        // Objects built from a URL by the factory get a null loader, so lookups return null until
        // setClassLoader supplies one.
        if (loader == null) {
            return null ;
        }

        try {
            return loader.loadClass(className) ;
        } catch (ClassNotFoundException ex) {
            // A missing class yields null instead of an exception.
            return null ;
        }
    }

    /**
     * Neither entry listing nor entry reading is backed by archive data; both return null.
     */
    public Enumeration
    entries () { return null ; }

    public InputStream
    getEntry (String name) { return null ; }

    //
    // extended methods

    public ClassLoader
    getClassLoader () { return loader ; }

    public void
    setClassLoader (ClassLoader loader) { this.loader = loader ; }

    //
    // package level methods

    DeployableObjectImpl (ModuleType type, DDBeanRootImpl root, ClassLoader loader) {
        // root must be non-null, because the constructor calls setDeployableObject on it to link
        // root and module.
        this.type = type ;
        this.root = root ;
        this.loader = loader ;

        // honor the parent contract ;
        root.setDeployableObject(this) ;
    }

    //
    // protected members

    protected ModuleType
    type ;

    protected DDBeanRootImpl
    root ;

    protected ClassLoader
    loader ;
}
