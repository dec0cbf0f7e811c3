/*
 * Callbacks that ACPConnector.processRequest makes for each packet it receives. The data arrays
 * are the connector's reused read buffer, valid only during the call.
 */
package com.fensalor.web.http.acp;

import com.fensalor.web.http.MimeHeaders;

import java.io.IOException;

public interface ACPConnectorHandler {
    void handleNeedData(ACPConnector connector) throws IOException;

    void handleResponse(ACPConnector connector, MimeHeaders headers) throws IOException;

    void handleSessionData(ACPConnector connector, String sessionId, byte[] data, int off, int len) throws IOException;

    void handleData(ACPConnector connector, byte[] data, int off, int len) throws IOException;
}
