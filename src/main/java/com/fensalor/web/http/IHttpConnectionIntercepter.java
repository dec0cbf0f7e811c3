/*
 * Connection hook: accept tests whether a Request is taken, and processRequest handles it with a
 * Response.
 */
package com.fensalor.web.http;

import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;

import java.io.IOException;

public interface IHttpConnectionIntercepter {
    boolean accept(Request request);

    void processRequest(Request request, Response response) throws IOException;
}
