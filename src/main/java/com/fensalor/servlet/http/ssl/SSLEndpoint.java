package com.fensalor.servlet.http.ssl;

/**
 * @deprecated replaced by {@link com.fensalor.web.http.ssl.SSLEndpoint}.
 */
@Deprecated

public class SSLEndpoint extends com.fensalor.web.http.ssl.SSLEndpoint {
}
