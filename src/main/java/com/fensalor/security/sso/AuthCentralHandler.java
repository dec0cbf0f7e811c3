/*
 * Declares the contract for handlers that authenticate an HTTP request and then report the
 * authenticated user's name.
 */
package com.fensalor.security.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthCentralHandler{

    public final static String AUTH_METHOD="AUTH-CENTRAL";

    /** Authenticate the user if supports*/
    int authenticate(HttpServletRequest req,HttpServletResponse res);

    String getUserName();
}
