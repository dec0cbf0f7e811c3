/*
 * Chooses who answers each request. Intercepters are tried in the server's order, and the first
 * that accepts the request handles it. Otherwise an active delegate may take it, and the default
 * virtual host answers the rest.
 */
package com.fensalor.web.http;

import com.fensalor.web.http.ajp.AJPEndpoint;
import com.fensalor.web.http.delegate.ConnectionDelegate;

import java.io.IOException;

/**
 * Serves requests of the web server: a registered intercepter that accepts the request answers
 * it, else the connection delegate when active, else the default virtual host.
 */
public class HttpConnectionHandler extends ConnectionHandler {

    private final HttpServer server;

    public HttpConnectionHandler(ConnectionManager manager, Connection con, HttpServer server) {
        super(manager, con);
        this.server = server;
        Endpoint ep = con.getEndpoint();
        // An AJP endpoint's own URI encoding replaces the one from the server config; when it is
        // null the inherited value stays.
        if (ep instanceof AJPEndpoint && ((AJPEndpoint) ep).getURIEncoding() != null) {
            encoding = ((AJPEndpoint) ep).getURIEncoding();
        }
    }

    protected void service(HttpProtocol http) throws IOException {
        for (IHttpConnectionIntercepter i : server.getConnectionIntercepters()) {
            if (i.accept(http.request)) {
                i.processRequest(http.request, http.response);
                return;
            }
        }
        ConnectionDelegate delegate = ConnectionDelegate.getInstance();
        if (delegate != null && delegate.isActive()) {
            delegate.beforeProcess(http);
            try {
                if (delegate.process(http)) {
                    return;
                }
            } finally {
                // afterProcess runs in finally, so it follows beforeProcess even when process
                // throws or returns true.
                delegate.afterProcess(http);
            }
        }
        // Reached when no intercepter accepts, and the delegate is absent, inactive or returns
        // false.
        server.getDefaultVirtualHost().processRequest(http);
    }
}
