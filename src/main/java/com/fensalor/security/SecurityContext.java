/*
 * Serializable pair of an access token and a credential, created only within this package, plus an
 * impersonation flag that package code can set but never clear. getUserPrincipal expects the token
 * to be an AccessToken and casts it.
 */
package com.fensalor.security;

import java.io.Serializable;
import java.security.Principal;

public final class SecurityContext implements Serializable {

    private Object  accessToken;
    private Object  credential;
    private boolean impersonation;

    SecurityContext(Object token, Object cred) {
        accessToken = token;
        credential  = cred;
    }

    public Object getAccessToken() {
        return accessToken;
    }

    public Principal getUserPrincipal() {
        return ((AccessToken)accessToken).getPrincipal();
    }

    public Object getCredential() {
        return credential;
    }

    public boolean isImpersonation() {
	return impersonation;
    }

    void setImpersonation() {
	impersonation = true;
    }
}
