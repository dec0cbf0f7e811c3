/*
 * Supplies new session ids by asking the session service to generate one and returning that
 * object's id string.
 */
package com.fensalor.web.session;

/**
 * Creates id for session object.
 */
public class DefaultIDGenerator implements IDGenerator {

    private SessionService sessionService;

    public DefaultIDGenerator(SessionService service) {
        sessionService = service;
    }

    @Override
    public String generate() {
        return sessionService.generateSessionId().getId();
    }

}
