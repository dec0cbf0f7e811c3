package com.fensalor.servlet.http.mux;

/**
 * @deprecated replaced by {@link com.fensalor.web.http.mux.MUXEndpoint}.
 */
@Deprecated

public class MUXEndpoint extends com.fensalor.web.http.mux.MUXEndpoint {
}
