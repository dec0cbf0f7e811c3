package com.fensalor.servlet.http.tcp;

/**
 * @deprecated replaced by {@link com.fensalor.web.http.tcp.TCPEndpoint}.
 */
@Deprecated

public class TCPEndpoint extends com.fensalor.web.http.tcp.TCPEndpoint{
}
