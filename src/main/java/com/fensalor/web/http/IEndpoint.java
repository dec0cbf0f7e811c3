package com.fensalor.web.http;

/**
 * Reports the listening port and whether the endpoint uses SSL.
 */
public interface IEndpoint {

    /**
     * 返回当前server的port
     * @return the server's port
     */
    public int getPort();

    /**
     * 返回当前server是SSL还是PlainText
     * @return TRUE if SSL, FALSE if PlainText.
     */
    public Boolean isSSLEnabled();

}
