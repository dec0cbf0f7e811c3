package com.fensalor.ejb.beans;

/** The remote business view of GreeterBean. */
public interface Greeter {
    /**
     * greet throws GreetException for an empty name; secret requires the admin role.
     */
    String greet(String name) throws GreetException;
    String secret();
}
