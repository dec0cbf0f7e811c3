/*
 * Management operations of one deployed application: its descriptive attributes, its modules, and
 * the assignment of users and groups to its security roles.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.security.Role;
import com.fensalor.service.ServiceMBean;

/**
 * Management view of a deployed application.
 */
public interface J2EEApplicationMBean extends ServiceMBean {
    String getPath();

    ModuleType getModuleType();

    String getDisplayName();

    String getDescription();

    String[] getModules();

    String getVirtualHost();

    String getBaseContext();

    String getStartType();

    String getDeploymentDescriptor();

    String getServer();

    Role[] getSecurityRoles();

    /**
     * The users and groups are given per role name, and unassignRole takes that same name.
     */
    void assignRole(String role, String[] users, String[] groups);

    void unassignRole(String role);

    String[] getAssignedUsers(String role);

    String[] getAssignedGroups(String role);
}
