/*
 * Common base for AJP responses, each bound to its AJP protocol.
 */
package com.fensalor.web.http.ajp;

import com.fensalor.web.container.Response;

public abstract class AJPResponse extends Response {
    public AJPResponse(AJPProtocol ajp) {
	super(ajp);
    }
}
