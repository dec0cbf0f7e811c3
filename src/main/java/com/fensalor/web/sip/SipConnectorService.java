/*
 * Exposes a SIP connector's settings as a managed service whose actual connector is loaded at
 * runtime through SipResourceLoader. The constructor looks up the shared SipService. initService
 * loads the connector, injects the logger and SipService, then calls _init. startService fills in
 * a missing IP address and calls _start, and stopService calls _stop. Each setter keeps a local
 * copy, forwards the value to the connector and sends an attribute-change notification with old
 * and new values. Because setters use the connector, initService must run before them.
 */
package com.fensalor.web.sip;

import com.fensalor.logging.Logger;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import java.net.InetAddress;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SipConnectorService extends Service implements SipConnectorServiceMBean {

    public static final String SERVICE_NAME = "SipConnectorService";

    private int port;

    private String protocolHandler;

    private String ipAddress;

    private String signalingTransport;

    private boolean useStun;

    private String stunServerAddress;

    private int stunServerPort;

    private String hostNames;

    private String staticServerAddress;

    private int staticServerPort;

    private boolean useStaticAddress;

    /**
     * This flag defaults to true, while the other flags default to false; the connector only
     * receives it when the setter is called.
     */
    private boolean replaceStaticServerAddressForInternalRoutingRequest = true;

    private boolean useLoadBalancer;

    private SipService sipService;

    /**
     * Stays null until initService runs. Every setter except setHostNames, and getHostNames too,
     * dereferences it, so calling them earlier throws NullPointerException.
     */
    private ISipConnectorStandardService sipConnector;

    public SipConnectorService() {
        super(SERVICE_NAME);

        // The cast throws ClassCastException if the registered object is not a SipService; a null
        // lookup result is passed on to the connector as null.
        sipService = (SipService) Config.getService(SipService.OBJECT_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName objectName) throws Exception {
        // The logger name is "service.SipConnectorService." followed by the object name. This is
        // the logger that initService later hands to the connector.
        setLogger(Logger.getLogger("service." + SERVICE_NAME + "." + objectName));
        return objectName;
    }

    public void initService() throws Exception {
        sipConnector = SipResourceLoader.loadSipConnector();

        // The logger and SipService are injected before _init so the connector already has both
        // when it initializes.
        sipConnector.setLogger(this.getLogger());
        sipConnector.setSipService(sipService);
        sipConnector._init();
    }

    public void startService() throws Exception {

        // Only a missing address is filled in; an address that was already configured is kept as
        // is.
        if (null == this.ipAddress) {
            Muxer muxer = Muxer.getMuxer();
            InetAddress address = muxer.getBindAddress();
            if (null != address) {
                // Going through the setter, not the field, forwards the address to the connector
                // and sends a notification before _start runs.
                setIpAddress(address.getHostAddress());
            } else {
                /* no bind address*/
                setIpAddress("127.0.0.1");
            }

        }

        sipConnector._start();
    }

    public void stopService() throws Exception {

        sipConnector._stop();
    }

    public void setPort(int port) {
        // The old value is captured before the overwrite so the notification carries both the
        // previous and the new port.
        int oldValue = this.port;
        this.port = port;

        // The local field and the connector are kept in step; getPort reads only the local copy.
        this.sipConnector.setPort(this.port);

        // Primitive values are boxed for the notification, with the type name given as the
        // matching wrapper class.
        sendAttributeChangeNotification("Port", "java.lang.Integer",
                new Integer(oldValue), new Integer(this.port));

    }

    public int getPort() {
        return this.port;
    }

    public void setIpAddress(String ip) {
        String oldValue = this.ipAddress;

        this.ipAddress = ip;

        this.sipConnector.setIpAddress(this.ipAddress);

        sendAttributeChangeNotification("IpAddress", "java.lang.String",
                oldValue, this.ipAddress);

    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setProtocolHandler(String protocol) {
        String oldValue = this.protocolHandler;

        this.protocolHandler = protocol;

        this.sipConnector.setProtocolHandler(this.protocolHandler);

        sendAttributeChangeNotification("ProtocolHandler", "java.lang.String",
                oldValue, this.protocolHandler);

    }

    public String getProtocolHandler() {
        return this.protocolHandler;
    }

    public void setSignalingTransport(String transport) {
        String oldValue = this.signalingTransport;
        this.signalingTransport = transport;
        this.sipConnector.setSignalingTransport(this.signalingTransport);

        sendAttributeChangeNotification("SignalingTransport", "java.lang.String",
                oldValue, this.signalingTransport);
    }

    public String getSignalingTransport() {
        return this.signalingTransport;
    }

    public void setUseLoadBalancer(boolean useLoadBalancer) {
        boolean oldValue = this.useLoadBalancer;
        this.useLoadBalancer = useLoadBalancer;

        this.sipConnector.setUseLoadBalancer(this.useLoadBalancer);

        sendAttributeChangeNotification("UseLoadBalancer", "java.lang.Boolean",
                new Boolean(oldValue), new Boolean(this.useLoadBalancer));
    }

    public boolean isUseLoadBalancer() {
        return useLoadBalancer;
    }

    public void setStunServerAddress(String stunServerAddress) {
        String oldValue = this.stunServerAddress;
        this.stunServerAddress = stunServerAddress;

        this.sipConnector.setStunServerAddress(this.stunServerAddress);

        sendAttributeChangeNotification("StunServerAddress", "java.lang.String",
                oldValue, this.stunServerAddress);

    }

    public String getStunServerAddress() {
        return this.stunServerAddress;
    }

    public void setStunServerPort(int stunServerPort) {
        // The int is autoboxed here and unboxed again when the notification value is built.
        Integer oldValue = this.stunServerPort;
        this.stunServerPort = stunServerPort;

        this.sipConnector.setStunServerPort(this.stunServerPort);

        sendAttributeChangeNotification("StunServerPort", "java.lang.Integer",
                new Integer(oldValue.intValue()), new Integer(this.stunServerPort));
    }

    public int getStunServerPort() {
        return stunServerPort;
    }

    public void setUseStun(boolean useStun) {
        boolean oldValue = this.useStun;
        this.useStun = useStun;

        this.sipConnector.setUseStun(this.useStun);

        sendAttributeChangeNotification("UseStun", "java.lang.Boolean",
                new Boolean(oldValue), new Boolean(this.useStun));
    }

    public boolean isUseStun() {
        return useStun;
    }

    public void setStaticServerAddress(String staticServerAddress) {
        String oldValue = this.staticServerAddress;
        this.staticServerAddress = staticServerAddress;

        this.sipConnector.setStaticServerAddress(this.staticServerAddress);

        sendAttributeChangeNotification("StaticServerAddress", "java.lang.String",
                oldValue, this.staticServerAddress);

    }

    public String getStaticServerAddress() {
        return this.staticServerAddress;
    }

    public void setStaticServerPort(int staticServerPort) {
        // Boxed and unboxed in the same way as in setStunServerPort.
        Integer oldValue = this.staticServerPort;
        this.staticServerPort = staticServerPort;

        this.sipConnector.setStaticServerPort(this.staticServerPort);

        sendAttributeChangeNotification("StaticServerPort", "java.lang.Integer",
                new Integer(oldValue.intValue()), new Integer(this.staticServerPort));
    }

    public int getStaticServerPort() {
        return staticServerPort;
    }

    public void setUseStaticAddress(boolean useStaticAddress) {
        boolean oldValue = this.useStaticAddress;
        this.useStaticAddress = useStaticAddress;

        this.sipConnector.setUseStaticAddress(this.useStaticAddress);

        sendAttributeChangeNotification("UseStaticAddress", "java.lang.Boolean",
                new Boolean(oldValue), new Boolean(this.useStaticAddress));
    }

    public boolean isUseStaticAddress() {
        return useStaticAddress;
    }

    public boolean isReplaceStaticServerAddressForInternalRoutingRequest() {
        return replaceStaticServerAddressForInternalRoutingRequest;
    }

    /**
     * Like the other setters, this one forwards the value to the connector and sends the
     * notification.
     */
    public void setReplaceStaticServerAddressForInternalRoutingRequest(boolean b) {
        boolean oldValue = this.replaceStaticServerAddressForInternalRoutingRequest;
        this.replaceStaticServerAddressForInternalRoutingRequest =
                b;

        this.sipConnector.setReplaceStaticServerAddressForInternalRoutingRequest(this.replaceStaticServerAddressForInternalRoutingRequest);

        sendAttributeChangeNotification("ReplaceStaticServerAddressForInternalRoutingRequest", "java.lang.Boolean", new Boolean(oldValue), new Boolean(this.replaceStaticServerAddressForInternalRoutingRequest));
    }

    public void setHostNames(String hostNames) {
        // Unlike the other setters, this one only stores the value and notifies, without touching
        // the connector, so it also works before initService.
        String oldValue = this.hostNames;
        this.hostNames = hostNames;

        sendAttributeChangeNotification("HostNames", "java.lang.String", oldValue, this.hostNames);
    }

    public String getHostNames() {
        // Host names reach the connector here, when they are read, so the connector gets the
        // latest stored value on each call to this getter.
        this.sipConnector.setHostNames(hostNames);
        return hostNames;
    }
}
