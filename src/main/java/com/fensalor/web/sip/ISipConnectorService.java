/*
 * Defines the settings of a SIP connector as getter and setter pairs: listening port, bind IP
 * address, protocol handler, signaling transport, load-balancer use, STUN server and flag, static
 * server address and flag, a flag for replacing the static address on internal routing requests,
 * and host names. SipConnectorService implements it through its MBean interface, and
 * ISipConnectorStandardService extends it so the loaded connector accepts the same settings.
 */
package com.fensalor.web.sip;

public interface ISipConnectorService {

    int getPort();

    void setPort(int port);

    String getIpAddress();

    void setIpAddress(String ip);

    String getProtocolHandler();

    void setProtocolHandler(String protocol);

    String getSignalingTransport();

    void setSignalingTransport(String transport);

    boolean isUseLoadBalancer();

    void setUseLoadBalancer(boolean useLoadBalancer);

    String getStunServerAddress();

    void setStunServerAddress(String stunServerAddress);

    int getStunServerPort();

    void setStunServerPort(int stunServerPort);

    boolean isUseStun();

    void setUseStun(boolean useStun);

    String getStaticServerAddress();

    void setStaticServerAddress(String staticServerAddress);

    int getStaticServerPort();

    void setStaticServerPort(int staticServerPort);

    boolean isUseStaticAddress();

    void setUseStaticAddress(boolean useStaticAddress);

    boolean isReplaceStaticServerAddressForInternalRoutingRequest();

    void setReplaceStaticServerAddressForInternalRoutingRequest(boolean b);

    void setHostNames(String hostNames);

    String getHostNames();
}
