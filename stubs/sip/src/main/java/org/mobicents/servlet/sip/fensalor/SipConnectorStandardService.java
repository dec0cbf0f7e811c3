// Stand-in for the SIP connector normally loaded from <home>/lib/sip (not available): it keeps
// its settings and only lets SipConnectorService start and stop; it opens no socket.
package org.mobicents.servlet.sip.fensalor;

import com.fensalor.logging.Logger;
import com.fensalor.web.sip.ISipConnectorStandardService;
import com.fensalor.web.sip.SipService;

public class SipConnectorStandardService implements ISipConnectorStandardService {
    private Logger logger;
    private int port;
    private String ipAddress;
    private String protocolHandler;
    private String signalingTransport;
    private boolean useLoadBalancer;
    private String stunServerAddress;
    private int stunServerPort;
    private boolean useStun;
    private String staticServerAddress;
    private int staticServerPort;
    private boolean useStaticAddress;
    private boolean replaceStaticServerAddress;
    private String hostNames;

    public void setSipService(SipService sipService) {
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void _init() {
    }

    public void _start() {
        logger.info("SIP connector stand-in started (" + signalingTransport + " " + ipAddress + ":" + port + "), no socket opened");
    }

    public void _stop() {
        logger.info("SIP connector stand-in stopped");
    }

    public void _destroy() {
    }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ip) { this.ipAddress = ip; }
    public String getProtocolHandler() { return protocolHandler; }
    public void setProtocolHandler(String protocol) { this.protocolHandler = protocol; }
    public String getSignalingTransport() { return signalingTransport; }
    public void setSignalingTransport(String transport) { this.signalingTransport = transport; }
    public boolean isUseLoadBalancer() { return useLoadBalancer; }
    public void setUseLoadBalancer(boolean useLoadBalancer) { this.useLoadBalancer = useLoadBalancer; }
    public String getStunServerAddress() { return stunServerAddress; }
    public void setStunServerAddress(String stunServerAddress) { this.stunServerAddress = stunServerAddress; }
    public int getStunServerPort() { return stunServerPort; }
    public void setStunServerPort(int stunServerPort) { this.stunServerPort = stunServerPort; }
    public boolean isUseStun() { return useStun; }
    public void setUseStun(boolean useStun) { this.useStun = useStun; }
    public String getStaticServerAddress() { return staticServerAddress; }
    public void setStaticServerAddress(String staticServerAddress) { this.staticServerAddress = staticServerAddress; }
    public int getStaticServerPort() { return staticServerPort; }
    public void setStaticServerPort(int staticServerPort) { this.staticServerPort = staticServerPort; }
    public boolean isUseStaticAddress() { return useStaticAddress; }
    public void setUseStaticAddress(boolean useStaticAddress) { this.useStaticAddress = useStaticAddress; }
    public boolean isReplaceStaticServerAddressForInternalRoutingRequest() { return replaceStaticServerAddress; }
    public void setReplaceStaticServerAddressForInternalRoutingRequest(boolean b) { this.replaceStaticServerAddress = b; }
    public void setHostNames(String hostNames) { this.hostNames = hostNames; }
    public String getHostNames() { return hostNames; }
}
