package com.fensalor.servlet.http.ajp;

/**
 * @deprecated replaced by {@link com.fensalor.web.http.ajp.AJPEndpoint}.
 */
@Deprecated

public class AJPEndpoint extends com.fensalor.web.http.ajp.AJPEndpoint {
}
