/*
 * Callback target for the ACP connector while it talks to a backend on behalf of one client
 * request. It feeds the request body to the backend in buffer-sized reads and maps the backend's
 * response headers onto the client response. Body data from the backend is copied straight to the
 * client output. The session id and bytes the backend reports are stored, to be read through the
 * package-private getters after the exchange.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.http.acp.ACPConnector;
import com.fensalor.web.http.acp.ACPConnectorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//
// The handler to deal with backend server.
//
final class LoadBalancerConnectorHandler implements ACPConnectorHandler {
    private HttpProtocol http;
    private byte[] buffer;

    private String remoteSessionId;
    private byte[] remoteSessionData;

    LoadBalancerConnectorHandler(HttpProtocol http, byte[] buffer) {
        this.http = http;
        this.buffer = buffer;
    }

    // send request body data to the backend, or finish when none is left
    public void handleNeedData(ACPConnector conn) throws IOException {
        InputStream in = http.getHttpInputStream();
        // A return of -1 at end of stream, or 0, counts as no data, so sendFinished is called.
        int count = in.read(buffer);
        if (count > 0) {
            conn.sendData(buffer, 0, count);
        } else {
            conn.sendFinished();
        }
    }

    public void handleResponse(ACPConnector conn, MimeHeaders headers) {
        // set headers of http.response
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            String name = headers.getName(i).toString();
            String value = headers.getValue(i).toString();
            if (name.equalsIgnoreCase("Status")) {
                // A status such as "404 Not Found" is cut at the first space to "404"; a
                // non-numeric value makes parseInt throw NumberFormatException.
                int sp = value.indexOf(' ');
                if (sp != -1)
                    value = value.substring(0, sp);

                http.setResponseStatus(Integer.parseInt(value));
            } else if (name.equalsIgnoreCase("Content-Length")) {
                http.setResponseLength(Integer.parseInt(value));
            } else if (name.equalsIgnoreCase("Content-Type")) {
                http.setResponseType(value);
            } else {
                // Headers other than Status, Content-Length and Content-Type are appended, so
                // repeated names are all kept.
                http.responseHeaders.addHeader(name, value);
            }
        }
    }

    // session data
    public void handleSessionData(ACPConnector conn, String id,
                                  byte[] buf, int off, int len) throws IOException {
        this.remoteSessionId = id;
        // The bytes are copied because the connector may reuse buf; a later call replaces both the
        // id and the data.
        this.remoteSessionData = new byte[len];
        System.arraycopy(buf, off, this.remoteSessionData, 0, len);
    }

    String getRequestedSessionId() {
        return http.request.getRequestedSessionId();
    }

    String getRemoteSessionId() {
        return this.remoteSessionId;
    }

    byte[] getRemoteSessionData() {
        return this.remoteSessionData;
    }

    // data will be sent back to client
    public void handleData(ACPConnector conn, byte[] data, int off, int len)
            throws IOException {
        OutputStream out = http.getHttpOutputStream();
        out.write(data, off, len);
    }

    public HttpProtocol getHttpProtocol() {
        return http;
    }
}
