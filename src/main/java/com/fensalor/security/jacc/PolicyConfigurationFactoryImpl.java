package com.fensalor.security.jacc;

import com.fensalor.deploy.runtime.J2EEApplication;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;

/**
 * JACC configuration factory of the server. A configuration made while an application starts
 * takes that application's role mapping; the others get it through their links.
 */
public class PolicyConfigurationFactoryImpl extends PolicyConfigurationFactory {

    public PolicyConfiguration getPolicyConfiguration(String contextID, boolean remove) {
        PolicyConfigurationImpl pc = PolicyConfigurationImpl.open(contextID, remove);
        J2EEApplication app = J2EEApplication.getCurrentApplication();
        // Outside an application start, the configuration keeps the role mapper it had, even when
        // removed and reopened.
        if (app != null) {
            pc.roleMapper = app.getRoleMapper();
        }
        return pc;
    }

    public boolean inService(String contextID) {
        // False for an unknown, open or deleted context.
        return PolicyConfigurationImpl.inServiceConfig(contextID) != null;
    }
}
