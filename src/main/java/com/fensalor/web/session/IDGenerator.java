package com.fensalor.web.session;

/**
 * Generates id for session.
 */
public interface IDGenerator {

    /**
     * Generates a new session object id.
     * 
     * @return a new session object id.
     */
    public String generate();
}
