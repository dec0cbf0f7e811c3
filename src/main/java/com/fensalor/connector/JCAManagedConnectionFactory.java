/*
 * Management object for the managed connection factory of one JCAResource, with that resource as
 * its parent.
 */
package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObject;

import javax.management.ObjectName;

public class JCAManagedConnectionFactory extends J2EEManagedObject
                                         implements JCAManagedConnectionFactoryMBean {

    private JCAResource jcaResource;

    public JCAManagedConnectionFactory(JCAResource jcaResource) {
        this.jcaResource = jcaResource;
    }

    public String getJ2eeType() {
        return "JCAManagedConnectionFactory";
    }

    public String getName() {
        // The name is the managed connection factory class name from the outbound adapter model,
        // so resources sharing that class report the same name.
        return jcaResource.getOutboundResourceAdapter()
                          .getManagedConnectionFactoryClass();
    }

    public ObjectName getParent() {
        return jcaResource.objectName();
    }
}
