package com.fensalor.servlet.http.acp;

/**
 * @deprecated replaced by {@link com.fensalor.web.http.acp.ACPEndpoint}.
 */
@Deprecated

public class ACPEndpoint extends com.fensalor.web.http.acp.ACPEndpoint {
}
