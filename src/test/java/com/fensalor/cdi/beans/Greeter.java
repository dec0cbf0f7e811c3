/*
 * Application-scoped greeter whose greet returns "Hello " plus the name; the Logged binding sends
 * its calls through LogInterceptor.
 */
package com.fensalor.cdi.beans;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
@Logged
public class Greeter {
    public String greet(String name) {
        return "Hello " + name;
    }
}
