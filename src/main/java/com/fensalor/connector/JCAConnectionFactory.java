/*
 * Management object for the connection factory of one JCAResource. Its name, its parent and its
 * sibling's name are all read from that resource on each call.
 */
package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObject;

import javax.management.ObjectName;

public class JCAConnectionFactory extends J2EEManagedObject
                                  implements JCAConnectionFactoryMBean {

    private JCAResource jcaResource;

    public JCAConnectionFactory(JCAResource jcaResource) {
        this.jcaResource = jcaResource;
    }

    public String getJ2eeType() {
        return "JCAConnectionFactory";
    }

    public String getName() {
        return jcaResource.getName();
    }

    public ObjectName getParent() {
        return jcaResource.objectName();
    }

    /**
     * Needs the resource to have set its managed connection factory MBean; startService sets it
     * right after registering this one, and stopService clears it.
     */
    public String getManagedConnectionFactory() {
        JCAManagedConnectionFactory jcaMcf =
            jcaResource.getJCAManagedConnectionFactory();
        return jcaMcf.getObjectName();
    }
}
