/*
 * Lets the ORB take inbound connections from a shared multiplexor instead of its own listening
 * socket, and adds CSIv2 security data to object references for EJB objects. initialize registers
 * the acceptor with the muxer and makes sure its inbound connection cache exists. The muxer then
 * calls acceptConnection to test a connection's first four bytes against the GIOP magic, and
 * handleConnection to wrap the socket, cache it and register it with selector 0. When references
 * are built, addToIORTemplate finds the EJB container from the POA name. If that container has
 * security mechanisms, it attaches a TAG_CSI_SEC_MECH_LIST component to every IIOP profile that
 * can carry components, and first rewrites the primary port to 0 when SSL is required. close only
 * unregisters from the muxer.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.deploy.runtime.CSISecMechanisms;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.Muxer;
import com.fensalor.security.GSSUtil;
import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.oa.poa.Policies;
import com.sun.corba.se.impl.transport.SocketOrChannelAcceptorImpl;
import com.sun.corba.se.pept.transport.EventHandler;
import com.sun.corba.se.pept.transport.Selector;
import com.sun.corba.se.spi.ior.IORTemplate;
import com.sun.corba.se.spi.ior.ObjectAdapterId;
import com.sun.corba.se.spi.ior.TaggedComponent;
import com.sun.corba.se.spi.ior.TaggedComponentBase;
import com.sun.corba.se.spi.ior.iiop.GIOPVersion;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPFactories;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.orb.ORB;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;

/**
 * A SocketOrChannelAcceptor implementation which reads data from the
 * multiplexor instead of socket.
 */
public class MuxSocketOrChannelAcceptor extends SocketOrChannelAcceptorImpl
    implements MuxAcceptor
{
    private static final int GIOP_MAGIC = 0x47494f50; // "GIOP" in ascii

    /**
     * Kept for building connections, IIOP addresses, profile templates and encapsulation streams.
     */
    private ORB orb;
    /**
     * Source of the advertised plain port, the secure and mutual-auth ports, the host, and the
     * registration that delivers connections.
     */
    private Muxer muxer;

    /** Whether we have been initialized. */
    private boolean initialized;

    /**
     * Constructor.
     */
    public MuxSocketOrChannelAcceptor(ORB orb, Muxer muxer)
    {
        // The superclass is given the muxer's port, so the profile that super.addToIORTemplate
        // builds advertises the shared muxer port.
        super(orb, muxer.getPort());
        this.orb = orb;
        this.muxer = muxer;
        initialized = false;
    }

    /**
     * Initialize this acceptor.
     */
    public boolean initialize()
    {
        // A second call returns false and does not register with the muxer again, so callers can
        // use the return value to tell whether this call did the setup.
        if (initialized) {
            return false;
        }

        // Register ourself to the multiplexor.
        muxer.registerMuxAcceptor(this); 

        // Make sure the inbound connection cache for this acceptor exists.
        orb.getCorbaTransportManager().getInboundConnectionCache(this);

        // Set only after registration and cache creation have both returned, so a failure in
        // either leaves the acceptor uninitialized.
        initialized = true;
        return true;
    }

    /**
     * Tell if this acceptor has been initialized.
     */
    public boolean initialized()
    {
        return initialized;
    }

    /**
     * Override super's shouldRegisterAcceptEvent as what we have done
     * in registerMuxAcceptor can be considered as same behaviour.
     */
    public boolean shouldRegisterAcceptEvent()
    {
        // Returning false keeps the transport from adding an accept event to its selector;
        // connections reach this acceptor only through handleConnection.
        return false;
    }

    /**
     * Override super's accept as we are always invoked from the
     * multiplexor instead of listening on the socket.
     */
    public void accept()
    {
        // Do nothing.
    }

    /**
     * Tell whether the specified connection is a GIOP one.
     */
    public boolean acceptConnection(InputBuffer in) throws IOException
    {
        // Each byte is shifted into place and masked to its own 8 bits so that sign extension
        // cannot leak into higher bits; the bytes 0x47 0x49 0x4f 0x50 combine to 0x47494f50 and
        // match. The four bytes are consumed from the buffer.
        int b1 = ((in.get() << 24) & 0xff000000);
        int b2 = ((in.get() << 16) & 0x00ff0000);
        int b3 = ((in.get() << 8)  & 0x0000ff00);
        int b4 = ((in.get() << 0)  & 0x000000ff);
        return (b1 | b2 | b3 | b4) == GIOP_MAGIC;
    }

    /**
     * Called by the multiplexor to handle the new connection.
     */
    public void handleConnection(Socket sock) {
        // Called with a socket the muxer has already accepted and judged to be GIOP.
        MuxSocketOrChannelConnection connection =
            new MuxSocketOrChannelConnection(orb, this, sock);
        // The connection is cached before read events are registered, so it can be found as soon
        // as the first request arrives.
        getConnectionCache().put(this, connection);
        if (connection.shouldRegisterServerReadEvent()) {
            // Selector 0 is the transport's shared selector that dispatches read events.
            Selector selector = orb.getTransportManager().getSelector(0);
            selector.registerForEvent(connection.getEventHandler());
        }
        // The cache now holds one more connection, so it gets a chance to reclaim idle ones.
        getConnectionCache().reclaim();
    }

    /**
     * Close this acceptor.
     */
    public void close()
    {
        // Connections already handed to the cache are left open; only new muxer deliveries stop.
        muxer.unregisterMuxAcceptor(this);
    }

    /**
     * This acceptor has no EventHandler of its own.
     */
    public EventHandler getEventHandler()
    {
        // Returning null is consistent with shouldRegisterAcceptEvent being false, so the selector
        // never needs an accept handler for this acceptor.
        return null;
    }

    public void addToIORTemplate(IORTemplate iorTemplate, Policies policies,
            String codebase)
    {
        // super adds the standard IIOP profile first; the security component is then attached to
        // that profile or to its replacement.
        super.addToIORTemplate(iorTemplate, policies, codebase);

        // A null result means the target is not a secured EJB, and the template is left as super
        // built it.
        CSISecMechanisms mechanisms = getSecurityMechanisms(iorTemplate);
        if (mechanisms != null) {
            addSecurityComponents(iorTemplate, mechanisms);
        }
    }

    private void addSecurityComponents(IORTemplate iorTemplate,
            CSISecMechanisms mechanisms)
    {
        // The loop iterates over a copy because the SSL branch removes and adds entries in
        // iorTemplate itself.
        ArrayList tempList = new ArrayList(iorTemplate);
        Iterator iterator = tempList.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (!(o instanceof IIOPProfileTemplate)) {
                continue;
            }

            IIOPProfileTemplate iiopProfile = (IIOPProfileTemplate)o;
            GIOPVersion version = iiopProfile.getGIOPVersion();
            // Profiles whose GIOP version cannot carry tagged components are left without a
            // security component.
            if (!version.supportsIORIIOPProfileComponents()) {
                continue;
            }
         
            // A primary port of 0 leaves the TLS address in the security component as the only
            // endpoint clients can use.
            if (mechanisms.isSSLRequired()) {
                // Replace the profile with one whose primary port is 0.
                IIOPAddress primary = iiopProfile.getPrimaryAddress();
                IIOPAddress addr = 
                    IIOPFactories.makeIIOPAddress(orb, primary.getHost(), 0);
                IIOPProfileTemplate newProfile = 
                    IIOPFactories.makeIIOPProfileTemplate(orb, version, addr);
                // Existing components from the old profile are copied so nothing but the port
                // changes.
                newProfile.addAll(iiopProfile);
               
                iorTemplate.remove(iiopProfile);
                iorTemplate.add(newProfile);
                // The security component is then added to the replacement, not to the discarded
                // profile.
                iiopProfile = newProfile;
            }
                       
            iiopProfile.add(makeSecurityComponent(mechanisms));
        }
    }

    private CSISecMechanisms getSecurityMechanisms(IORTemplate iorTemplate)
    {
        // With no EJB manager, no references get security components.
        EJBManager ejbManager = EJBService.getEJBManager();
        if (ejbManager == null) {
            return null; // there aren't corba ejb objects.
        }

        Container container = null;
        ObjectAdapterId oaid =
            iorTemplate.getObjectKeyTemplate().getObjectAdapterId();
        String[] name = oaid.getAdapterName();
        // Only adapter names of exactly three parts, RootPOA/EJB/<container>, select a container;
        // for example {"RootPOA","EJB","Orders"} looks up "Orders".
        if (name.length == 3 &&
            name[0].equals("RootPOA") && name[1].equals("EJB")) {
            container = ejbManager.getContainer(name[2]);
        }
        if (container == null) {
            return null; // the target is not an ejb object.
        }
        return container.getEJBModel().getSecurityMechanisms();
    }
    
    private TaggedComponent makeSecurityComponent(CSISecMechanisms mechanisms)
    {
        org.omg.IOP.TaggedComponent transportMech = createTransportMech(mechanisms);
        AS_ContextSec asContextMech = createASContextMech(mechanisms);
        SAS_ContextSec sasContextMech = createSASContextMech(mechanisms);

        // The compound target_requires is the union of the transport, AS and SAS requirement bits;
        // a bit required by several layers appears once.
        int targetRequires = 
            mechanisms.getTransportRequires() | 
            asContextMech.target_requires |
            sasContextMech.target_requires;
        // Exactly one compound mechanism is advertised.
        CompoundSecMech[] list = new CompoundSecMech[1];
        list[0] = new CompoundSecMech((short)targetRequires, transportMech,
                asContextMech, sasContextMech);
        // The false argument marks the mechanism list as not stateful.
        CompoundSecMechList mechList = new CompoundSecMechList(false, list);
        return new CompoundSecMechListComponent(mechList);
    }

    private org.omg.IOP.TaggedComponent createTransportMech(CSISecMechanisms mechanisms)
    {
        int supports = mechanisms.getTransportSupports();
        int requires = mechanisms.getTransportRequires();
        // With no transport support or requirement, a null tag with empty data is advertised
        // instead of a TLS address.
        if (supports == 0 && requires == 0) {
            // transport not supported (TAG_NULL_TAG).
            return new org.omg.IOP.TaggedComponent(org.omg.IOP.TAG_NULL_TAG.value, new byte[0]);
        }

        int port;
        // When the client must authenticate at the transport layer, the mutual-auth port is
        // advertised; otherwise the secure port.
        if ((requires & org.omg.CSIIOP.EstablishTrustInClient.value) != 0) { // EstablishTrustInClient
            port = muxer.getMutualAuthPort(); // support mutual authentication
        } else {
            port = muxer.getSecurePort();
        }
        String host = muxer.getHost(); // use muxer's host
        TransportAddress[] address = new TransportAddress[1];
        // The IDL unsigned short port is held in a Java short, so ports above 32767 are stored as
        // negative values with the same low 16 bits.
        address[0] = new TransportAddress(host, (short)port);
        TLS_SEC_TRANS tls = new TLS_SEC_TRANS((short)supports,
                (short)requires, address);
        EncapsOutputStream out = new EncapsOutputStream(this.orb);
        // An encapsulation must start with its byte-order flag before any data is written.
        out.putEndian();
        TLS_SEC_TRANSHelper.write(out, tls);
        byte[] encoded = out.toByteArray();
        // TAG_TLS_SEC_TRANS
        return new org.omg.IOP.TaggedComponent(org.omg.IOP.TAG_TLS_SEC_TRANS.value, encoded);
    }

    private AS_ContextSec createASContextMech(CSISecMechanisms mechanisms)
    {
        String authMethod = mechanisms.getAuthMethod();
        boolean authRequired = mechanisms.getAuthRequired();
        
        // A null or "none" auth method in any letter case yields an all-zero AS context with empty
        // OID and target name.
        if (authMethod == null || authMethod.equalsIgnoreCase("none")) {
            // AuthMethod is not supported.
            return new AS_ContextSec((short)0, (short)0, new byte[0], new byte[0]);

        }

        // Client authentication is always offered; it is required only when authRequired is true.
        int supports = org.omg.CSIIOP.EstablishTrustInClient.value; // EstablishTrustInClient
        int requires = authRequired ? org.omg.CSIIOP.EstablishTrustInClient.value : 0;

        // Both the mechanism OID and the exported target name use the GSSUP mechanism; the target
        // name is always "default".
        byte[] authMechOID = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        byte[] targetName = GSSUtil.exportName(
                GSSUtil.GSSUP_MECH_OID, "default".getBytes());
        return new AS_ContextSec((short)supports, (short)requires, 
                authMechOID, targetName);
    }

    private SAS_ContextSec createSASContextMech(CSISecMechanisms mechanisms)
    {
        int authzSupports = mechanisms.getAuthorizationSupports();
        int authzRequires = mechanisms.getAuthorizationRequires();
        // When neither authorization supports nor requires bits are set, an empty SAS context is
        // advertised.
        if ((authzSupports | authzRequires) == 0) {
            // Not supported.
            return new SAS_ContextSec((short)0, (short)0,
                new ServiceConfiguration[0],
                new byte[0][],
                0);
        }

        byte[][] supportedNamingMechanisms = new byte[1][];
        supportedNamingMechanisms[0] = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        int supportedIdentityTokenType = 15;  // allow any token type
        return new SAS_ContextSec(
            (short)authzSupports, (short)authzRequires,
            new ServiceConfiguration[0],
            supportedNamingMechanisms,
            supportedIdentityTokenType);
    }

    /**
     * A TaggedComponent holds a CompoundSecMechList.
     */
    private static class CompoundSecMechListComponent extends TaggedComponentBase {
        /**
         * Wraps the compound mechanism list so it can be added to an IIOP profile template and
         * written out when the reference is marshalled.
         */
        private CompoundSecMechList mechList;

        /**
         * Constructor.
         */
        public CompoundSecMechListComponent(CompoundSecMechList mechList) {
            this.mechList = mechList;
        }

        /**
         * write the contents of the TaggedComponent value
         */
        public void writeContents(OutputStream os) {
            // Writes the entire list through its CSIIOP helper as the component's body.
            CompoundSecMechListHelper.write(os, mechList);
        }

        /**
         * get the identifying tag for this TaggedComponent
         * (TAG_CSI_SEC_MECH_LIST).
         */
        public int getId() {
            // This id tells clients to decode the body as a CSIv2 compound mechanism list.
            return org.omg.IOP.TAG_CSI_SEC_MECH_LIST.value;
        }
    }
}
