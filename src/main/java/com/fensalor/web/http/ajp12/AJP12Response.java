package com.fensalor.web.http.ajp12;

import com.fensalor.web.http.ajp.AJPResponse;

import java.io.IOException;

public final class AJP12Response extends AJPResponse {
    /**
     * Construct the AJP 1.2 response for the protocol.
     * 
     * @param ajp from which the AJP 1.2 response is related.
     */
    public AJP12Response(AJP12Protocol ajp) {
	super(ajp);
    }

    /**
     * The redirect is sent as status 200 with a Location header. reset drops anything buffered,
     * and close ends the response.
     */
    public void sendRedirect(String location) throws IOException {
	reset();

	setStatus(200);

	String encoding = http.getResponseEncoding() == null ? http.request
	    .getCharacterEncoding() : http.getResponseEncoding();
	// ISO-8859-1 is used when neither the response nor the request names an encoding.
	encoding = encoding == null ? "ISO-8859-1" : encoding;
	location = makeAbsoluteURI(location, encoding);

	setHeader("Location", location);

	close();
    }

}
