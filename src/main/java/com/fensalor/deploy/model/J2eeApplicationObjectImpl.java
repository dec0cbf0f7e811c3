/*
 * Extends the module model for EAR applications with a map from module URI to nested
 * DeployableObject. Type-filtered queries walk that map, keep the modules whose type matches, and
 * merge their results. They return null when nothing matches, while the unfiltered getters return
 * arrays that may be empty. XPath listeners are forwarded to the descriptor roots of whichever
 * matching modules the map holds at the time of the call.
 */
package com.fensalor.deploy.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.J2eeApplicationObject;
import javax.enterprise.deploy.model.XpathListener;
import javax.enterprise.deploy.shared.ModuleType;

/**
 * J2eeApplicationObject implementation.
 */

public class J2eeApplicationObjectImpl extends DeployableObjectImpl
implements J2eeApplicationObject
{

    //
    // methods from javax.enterprise.deploy.model.J2eeApplicationObject

    public void
    addDeployableObject (String uri, DeployableObject module) {
        // Nesting is one level deep; only non-EAR modules may be added.
        if (module.getType() == ModuleType.EAR) {
            throw new IllegalArgumentException(
                "Cannot add an EAR to the J2EE application object") ;
        }

        // URIs are unique keys; adding under an existing URI throws instead of replacing.
        if (getDeployableObject(uri) != null) {
            throw new IllegalStateException("Deployable module already exist") ;
        }

        modules.put(uri, module) ;
    }

    public void
    removeDeployableObject (String uri) {
        // Removing a URI that is not present does nothing.
        modules.remove(uri) ;
    }

    public DeployableObject
    getDeployableObject (String uri) {
        return modules.get(uri) ;
    }

    public DeployableObject[]
    getDeployableObjects (ModuleType type) {
        // Result order follows HashMap iteration and is not the order in which modules were added.
        ArrayList<DeployableObject> list = new ArrayList<DeployableObject>() ;
        for (DeployableObject module : modules.values()) {
            if (module.getType() == type) {
                list.add(module) ;
            }
        }

        // Null rather than an empty array signals that no module of this type is present.
        if (list.isEmpty()) {
            return null ;
        } else {
            DeployableObject[] res = new DeployableObject[list.size()] ;
            list.toArray(res) ;
            return res ;
        }
    }

    public DeployableObject[]
    getDeployableObjects () {
        // With no modules this returns an empty array, unlike the type-filtered overload.
        DeployableObject[] res = new DeployableObject[modules.size()] ;
        modules.values().toArray(res) ;
        return res ;
    }

    public String[]
    getModuleUris (ModuleType type) {
        ArrayList<String> list = new ArrayList<String>() ;
        // Each key is looked up again to read its module's type.
        for (String uri : modules.keySet()) {
            DeployableObject module = modules.get(uri) ;
            if (module.getType() == type) {
                list.add(uri) ;
            }
        }

        if (list.isEmpty()) {
            return null ;
        } else {
            String[] res = new String[list.size()] ;
            list.toArray(res) ;
            return res ;
        }
    }

    public String[]
    getModuleUris () {
        String[] res = new String[modules.size()] ;
        modules.keySet().toArray(res) ;
        return res ;
    }

    public DDBean[]
    getChildBean (ModuleType type, String xpath)
    {
        ArrayList<DDBean> nodeSet = new ArrayList<DDBean>() ;
        for (DeployableObject module : modules.values()) {
            if (module.getType() == type) {
                DDBean[] childBeans = module.getChildBean(xpath) ;
                // Modules whose query returns null add nothing, and if every matching module does
                // so the method returns null.
                if (childBeans != null) {
                    nodeSet.addAll(Arrays.asList(childBeans)) ;
                }
            }
        }

        if (nodeSet.isEmpty()) {
            return null ;
        } else {
            DDBean[] res = new DDBean[nodeSet.size()] ;
            nodeSet.toArray(res) ;
            return res ;
        }
    }

    public String[]
    getText (ModuleType type, String xpath) {
        ArrayList<String> nodeSet = new ArrayList<String>() ;
        for (DeployableObject module : modules.values()) {
            if (module.getType() == type) {
                String[] text = module.getText(xpath) ;
                if (text != null) {
                    nodeSet.addAll(Arrays.asList(text)) ;
                }
            }
        }

        if (nodeSet.isEmpty()) {
            return null ;
        } else {
            String[] res = new String[nodeSet.size()] ;
            nodeSet.toArray(res) ;
            return res ;
        }
    }

    public void
    addXpathListener (ModuleType type, String xpath, XpathListener xpl) {
        // Only modules present now receive the listener; a module added afterwards is not
        // registered.
        for (DeployableObject module : modules.values()) {
            if (module.getType() == type) {
                module.getDDBeanRoot().addXpathListener(xpath, xpl) ;
            }
        }
    }

    public void
    removeXpathListener (ModuleType type, String xpath, XpathListener xpl) {
        for (DeployableObject module : modules.values()) {
            if (module.getType() == type) {
                module.getDDBeanRoot().removeXpathListener(xpath, xpl) ;
            }
        }
    }

    //
    // package level methods

    J2eeApplicationObjectImpl (DDBeanRootImpl root, ClassLoader loader) {
        // The module type is fixed to EAR for every application object.
        super(ModuleType.EAR, root, loader) ;
    }

    //
    // data members

    private HashMap<String, DeployableObject>
    modules = new HashMap<String, DeployableObject>() ;
}
