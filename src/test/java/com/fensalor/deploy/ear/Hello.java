package com.fensalor.deploy.ear;

/** The remote business view of HelloBean. */
public interface Hello {
    /**
     * Returns the greeting for name; HelloBean answers "Hello " followed by the name.
     */
    String hello(String name);
}
