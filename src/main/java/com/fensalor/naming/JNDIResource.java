/*
 * Management resource built around a NameService, passing fixed name strings and the J2EE server's
 * object name to its J2EEResource base.
 */
package com.fensalor.naming;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

public class JNDIResource extends J2EEResource implements JNDIResourceMBean {
    private NameService service;

    public JNDIResource(NameService service) {
        super("JNDIResource", "JNDI", J2EEServer.OBJECT_NAME);
        this.service = service;
    }
}
