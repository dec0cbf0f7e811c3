package com.fensalor.domain.beans;

import java.util.Collections;
import java.util.List;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Clustered stateless bean, balanced round robin (META-INF/fensalor-ejb-jar.xml of the test). */
@Stateless
@Remote(Node.class)
public class NodeBean {
    /**
     * Keeps nothing, so the result only shows which server the balancer picked for this call.
     */
    public String add(String item) {
        return System.getProperty("com.fensalor.server.name");
    }

    public List<String> items() {
        return Collections.emptyList();
    }
}
