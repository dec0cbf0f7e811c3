package com.fensalor.security.jacc;

import com.fensalor.security.Security;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.jacc.PolicyContextHandler;

/**
 * Serves the JACC context keys the container registers. The objects come from the handler data
 * of the call when it is a Map keyed by context key; without one, the caller's Subject is built
 * from the current user.
 */
public final class PolicyContextHandlerImpl implements PolicyContextHandler {
    static final String SUBJECT = "javax.security.auth.Subject.container";

    private static final String[] KEYS = {
        SUBJECT,
        "javax.xml.soap.SOAPMessage",
        "javax.servlet.http.HttpServletRequest",
        "javax.ejb.EnterpriseBean",
        "javax.ejb.arguments",
    };

    private static final PolicyContextHandlerImpl instance = new PolicyContextHandlerImpl();

    private PolicyContextHandlerImpl() {
    }

    public static PolicyContextHandlerImpl getInstance() {
        return instance;
    }

    public boolean supports(String key) {
        for (String k : KEYS) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public String[] getKeys() {
        // A copy, so callers cannot change the supported keys.
        return KEYS.clone();
    }

    public Object getContext(String key, Object data) {
        // A value in the handler data wins, for the subject key too.
        if (data instanceof Map) {
            Object value = ((Map<?, ?>) data).get(key);
            if (value != null) {
                return value;
            }
        }
        if (SUBJECT.equals(key)) {
            // A new Subject on each call, with no principals when there is no current user.
            Subject subject = new Subject();
            Principal user = Security.getCurrentUser();
            if (user != null) {
                subject.getPrincipals().add(user);
            }
            return subject;
        }
        // Other keys without handler data give null.
        return null;
    }
}
