/*
 * Services one non-blocking TCP connection when dispatched: marks the connection accessed, then
 * either continues a pending sendfile transfer or passes the connection to the server to handle
 * input. Any Throwable from either path is logged at debug level and aborts the connection. init
 * rebinds a handler to another server and connection for reuse.
 */
package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.web.http.tcp.NioConnection;
import com.fensalor.web.http.tcp.TCP_NBConnection;

public class NbHandler extends ReactorHandler {
    /**
     * Logger used by this class 
     */
    private static final Logger log = Logger.getLogger("web.NbHandler");
    
    private Server server;   

    public NbHandler(Server server, NioConnection connection) {
        super(connection);
        this.server = server;
    }
    
    public void init(Server server, NioConnection connection) {
        super.init(connection);
        this.server = server;
    }
    
    public void handle() {
        // The cast requires a TCP_NBConnection and sits outside the try, so a mismatch is not
        // caught here.
        TCP_NBConnection con = (TCP_NBConnection)getNioConnection();
        con.access();
        try {
            if (sendfileData!=null) {
                con.doSendFile(this, true);
            } else {
                setMindTimeoutForMe(false);
                server.handleConnection(con);
            }                      
        } catch (Throwable e) {
            if (log.isDebugable())
                log.debug("Error occurred while process input for socket "+con.getSocket(), e);
            con.abort();
        }
    }
}
