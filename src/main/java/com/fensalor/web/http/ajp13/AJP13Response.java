/*
 * Closes the AJP13 response and calls sendFinished on the protocol at most once per request;
 * recycle clears the flag so the next request notifies again.
 */
package com.fensalor.web.http.ajp13;

import com.fensalor.web.http.ajp.AJPResponse;

import java.io.IOException;

public final class AJP13Response extends AJPResponse {
    
    private boolean sendFinished = false;
    
    AJP13Response(AbstractAJP13Protocol ajp) {
        super(ajp);
    }
    
    public void close() throws IOException {
        super.close();
        if (!sendFinished) {
            sendFinished = true;
            assert (http instanceof AbstractAJP13Protocol);
            ((AbstractAJP13Protocol) http).sendFinished();
        }
    }
    
    public void recycle() {
        super.recycle();
        sendFinished = false;
    }
}
