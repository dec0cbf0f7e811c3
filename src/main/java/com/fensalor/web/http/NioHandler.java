package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.web.http.tcp.TCP_NIOConnection;

/**
 * Reactor handler of an NIO HTTP connection: on readiness it resumes a pending send-file, or
 * reads and parses input and schedules the request once complete. Errors abort the connection.
 */
public class NioHandler extends ReactorHandler {

    private static final Logger log = Logger.getLogger("web.NioHandler");

    public NioHandler(TCP_NIOConnection connection) {
        super(connection);
    }

    public void handle() {
        TCP_NIOConnection con = (TCP_NIOConnection) getNioConnection();
        con.access();
        try {
            // A pending send-file is resumed before any new input is read on this connection.
            if (sendfileData != null) {
                con.doSendFile(this, true);
            } else {
                con.processInput(true);
            }
        } catch (Throwable e) {
            if (log.isDebugable()) {
                log.debug("Error occurred while process input for socket " + con.getSocket(), e);
            }
            con.abort();
        }
    }
}
