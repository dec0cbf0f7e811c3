/*
 * Four lifecycle callbacks; SipConnectorService drives _init, _start and _stop on its connector.
 */
package com.fensalor.web.sip;

public interface SipLifecycle {

    void _init() throws Exception;

    void _start() throws Exception;

    void _stop() throws Exception;

    void _destroy() throws Exception;
}
