package com.fensalor.deploy.ear;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** The EJB of the EAR of EarEndToEndTest. */
@Stateless
@Remote(Hello.class)
public class HelloBean implements Hello {
    public String hello(String name) {
        // A null name gives "Hello null", because string concatenation prints null.
        return "Hello " + name;
    }
}
