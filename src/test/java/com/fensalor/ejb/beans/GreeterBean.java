/*
 * A stateless bean reachable through a remote business view and an EJB 2.x remote home. An empty
 * name yields an application exception, and secret needs the admin role.
 */
package com.fensalor.ejb.beans;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Stateless;

@Stateless
@Remote(Greeter.class)
@RemoteHome(GreeterHome.class)
public class GreeterBean {
    public String greet(String name) throws GreetException {
        if (name.isEmpty())
            throw new GreetException("no name");
        return "Hello " + name;
    }

    @RolesAllowed("admin")
    public String secret() {
        return "secret";
    }
}
