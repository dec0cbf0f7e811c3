/*
 * Mutable identity of one deployed module. Only the module ID is fixed at construction; target,
 * object name, type, parent, children and web URL start null and are filled in through their
 * setters.
 */
package com.fensalor.deploy.manager;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.ObjectName;

public class TargetModuleIDImpl implements TargetModuleID {
    private Target target;
    private String moduleID;
    private ObjectName objectName;
    private ModuleType moduleType;
    private TargetModuleID parentID;
    private TargetModuleID[] childIDs;
    private String webURL;

    public TargetModuleIDImpl(String moduleID) {
        this.moduleID = moduleID;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public String getModuleID() {
        return moduleID;
    }

    public TargetModuleID getParentTargetModuleID() {
        return parentID;
    }

    public void setParentTargetModuleID(TargetModuleID parent) {
        this.parentID = parent;
    }

    public TargetModuleID[] getChildTargetModuleID() {
        return childIDs;
    }

    public void setChildTargetModuleID(TargetModuleID[] children) {
        // Stores the caller's array reference itself, so later changes to that array show through
        // getChildTargetModuleID.
        this.childIDs = children;
    }

    public String getWebURL() {
        return webURL;
    }

    public void setWebURL(String webURL) {
        this.webURL = webURL;
    }

    public ObjectName getModuleObjectName() {
        return objectName;
    }

    public void setModuleObjectName(ObjectName obn) {
        this.objectName = obn;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public String toString() {
        // Uses the object name's text, or an empty string when none is set, so instances without
        // an object name all print as "".
        return objectName == null? "" : objectName.toString();
    }

}
