/*
 * Management interface exposing the AJP endpoint's protocol type and URI encoding as readable,
 * writable attributes.
 */
package com.fensalor.web.http.ajp;

import com.fensalor.web.http.tcp.TCPEndpointMBean;

public interface AJPEndpointMBean extends TCPEndpointMBean {

    public String getType();

    public void setType(String type);

    public String getURIEncoding();

    public void setURIEncoding(String encoding);

}
