package com.fensalor.web.http.tcp;

import com.fensalor.web.http.ReactorHandler;

/**
 * Attachment of a SelectionKey.
 *
 */
public class KeyAttachment {

    private ReactorHandler handler;

    /**
     * Registering the attachment counts as an access, so the idle timeout starts from the moment
     * of registration.
     */
    public KeyAttachment(ReactorHandler handler){
        this.handler = handler;
        handler.getNioConnection().access();
    }

    /**
     * Returns the reactor handler associated for this connection.
     * @return Reactor handler for this connection
     */
    public ReactorHandler getReactorHandler() {
        return handler;
    }
}
