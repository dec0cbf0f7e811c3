/*
 * Turns each client HTTP request into a set of CGI-style named values and passes them to the
 * LoadBalancer, together with a LoadBalancerConnectorHandler that moves the body and the response.
 * service first adds request metadata: method, URI, query, scheme, protocol, server name and port,
 * remote address and the client certificate chain. It then copies every client header with an
 * HTTP_ prefix. The byte buffer belongs to this connection handler and is handed to each connector
 * handler it creates. An IOException from the balancer becomes a 503 reply to the client.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.logging.Logger;
import com.fensalor.util.Hex;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.http.ConnectionManager;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.MimeHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

public class LoadBalancerConnectionHandler extends ConnectionHandler {
    private static Logger log = Logger.getLogger("web.LoadBalancerConnectionHandler");

    private LoadBalancer balancer;
    /**
     * Reused by each request served on this connection, since every LoadBalancerConnectorHandler
     * created in service receives this same array.
     */
    private byte[] buffer = new byte[8192];

    public LoadBalancerConnectionHandler(ConnectionManager manager, Connection con, LoadBalancer balancer) {
        super(manager, con);
        this.balancer = balancer;
        // encoding is inherited from ConnectionHandler and is taken from the balancer's configured
        // URI encoding.
        this.encoding = balancer.getURIEncoding();
    }

    protected void service(HttpProtocol http) throws IOException {
        MimeHeaders headers = new MimeHeaders();

        headers.addHeader("REQUEST_METHOD", http.method().toString());
        headers.addHeader("REQUEST_URI", http.requestURI().toString());
        // The query string is forwarded only when one exists and is not marked null, so a request
        // without '?' sends no QUERY_STRING.
        if (http.queryString() != null && !http.queryString().isNull())
            headers.addHeader("QUERY_STRING", http.queryString().toString());

        if (http.scheme() != null)
            headers.addHeader("SERVER_SCHEME", http.scheme().toString());
        if (http.protocol() != null)
            headers.addHeader("SERVER_PROTOCOL", http.protocol().toString());

        if (http.serverName() != null) {
            headers.addHeader("SERVER_NAME", http.serverName().toString());
        }

        // -1 marks an unknown port, and in that case SERVER_PORT is omitted.
        if (http.serverPort != -1)
            headers.addIntHeader("SERVER_PORT", http.serverPort);

        if (http.getRemoteAddr() != null) {
            headers.addHeader("REMOTE_ADDR", http.getRemoteAddr());
            // REMOTE_HOST carries the same address string as REMOTE_ADDR, so no name lookup is
            // done.
            headers.addHeader("REMOTE_HOST", http.getRemoteAddr());
            headers.addHeader("REMOTE_PORT", String.valueOf(http.getRemotePort()));
        }

        // This servlet-standard attribute holds the client's certificate chain; it is null when no
        // client certificate was presented, and then no CLIENT_CERTIFICATE entry is sent.
        Certificate certs[] = (Certificate[])http.request.getAttribute("javax.servlet.request.X509Certificate");
        if (certs != null) {
            String str = encodeCertChain(certs);
            if (str != null)
                headers.addHeader("CLIENT_CERTIFICATE", str);
        }

        MimeHeaders requestHeaders = http.requestHeaders();
        int headSize = requestHeaders.size();
        for (int i = 0; i < headSize; i++) {
            String name = requestHeaders.getName(i).toString();
            String value = requestHeaders.getValue(i).toString();
            // A Transfer-Encoding ending in "chunked" is dropped, matched as the request parser
            // matches it (any letter case, surrounding spaces ignored), since the body is de-chunked.
            if (name.equalsIgnoreCase("Transfer-Encoding") &&
                value.trim().toLowerCase(Locale.ENGLISH).endsWith("chunked"))
                    continue; // ignore "Transfer-Encoding: chunked"
            // The name keeps its original case, so "Accept: text/html" becomes HTTP_Accept with
            // value text/html; repeated headers are each added.
            headers.addHeader("HTTP_" + name, value);
        }

        try {
            LoadBalancerConnectorHandler handler =
                new LoadBalancerConnectorHandler(http, buffer);
            balancer.processRequest(headers, handler);
        } catch (IOException ex) {
            if (log.isDebugable())
                log.debug("happen exception for http ", ex);
            // Only IOException is turned into 503 Service Unavailable; any other exception from
            // processRequest propagates to the caller.
            http.response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Each certificate's encoded bytes get a three-byte big-endian length prefix, all are
     * concatenated, and the result is hex-encoded. For a 1000-byte certificate the prefix is 0x00
     * 0x03 0xE8. Any exception while encoding returns null, so the header is left out.
     */
    private String encodeCertChain(Certificate[] certs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i=0; i < certs.length; i++) {
                byte[] encoded = certs[i].getEncoded();

                out.write(encoded.length >>> 16 & 0xff);
                out.write(encoded.length >>> 8 & 0xff);
                out.write(encoded.length >>> 0 & 0xff);
                out.write(encoded);
            }
        } catch (Exception ex) {
            return null;
        }
        return Hex.toHexString(out.toByteArray());
    }
}
