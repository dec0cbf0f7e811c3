/*
 * Holds the three string settings of a port component reference: the service endpoint interface,
 * the MTOM flag and the port component link. They are set and read only through its accessors.
 */
package com.fensalor.deploy.runtime;

public class PortComponentRef {
    private String serviceEndpointInterface;
    /**
     * Kept as raw text and never parsed into a boolean here.
     */
    private String enableMtom;
    private String portComponentLink;

    public PortComponentRef() {}

    public String getServiceEndpointInterface() {
        return serviceEndpointInterface;
    }

    public void setServiceEndpointInterface(String serviceEndpointInterface) {
        this.serviceEndpointInterface = serviceEndpointInterface;
    }

    public String getPortComponentLink() {
        return portComponentLink;
    }

    public void setPortComponentLink(String portComponentLink) {
        this.portComponentLink = portComponentLink;
    }

    public String getEnableMtom() {
        return enableMtom;
    }

    public void setEnableMtom(String enableMtom) {
        this.enableMtom = enableMtom;
    }
}
