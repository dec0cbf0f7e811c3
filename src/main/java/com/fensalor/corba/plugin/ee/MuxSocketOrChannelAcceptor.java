/*
 * Serves GIOP over a port shared through a Muxer instead of a listening socket of its own.
 * initialize registers with the muxer only once and sets up the inbound connection cache.
 * acceptConnection decides from the first four input bytes whether a connection speaks GIOP, and
 * handleConnection wraps an accepted socket as a connection, caches it and registers it for reads.
 * When object references are built, addToIORTemplate also adds a CSIv2 mechanism list component to
 * each eligible IIOP profile of an EJB container's adapter. That component uses TLS ports taken
 * from the muxer and, when SSL is required, a primary port of 0.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.impl.encoding.EncapsOutputStream;
import com.fensalor.corba.ee.impl.oa.poa.Policies;
import com.fensalor.corba.ee.impl.transport.SocketOrChannelAcceptorImpl;
import com.fensalor.corba.ee.pept.transport.EventHandler;
import com.fensalor.corba.ee.pept.transport.Selector;
import com.fensalor.corba.ee.spi.ior.IORTemplate;
import com.fensalor.corba.ee.spi.ior.ObjectAdapterId;
import com.fensalor.corba.ee.spi.ior.TaggedComponent;
import com.fensalor.corba.ee.spi.ior.TaggedComponentBase;
import com.fensalor.corba.ee.spi.ior.iiop.GIOPVersion;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPAddress;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPFactories;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPProfileTemplate;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.deploy.runtime.CSISecMechanisms;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.net.InputBuffer;
import com.fensalor.net.MuxAcceptor;
import com.fensalor.net.Muxer;
import com.fensalor.security.GSSUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TAG_NULL_TAG;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;

/**
 * Extends the SocketOrChannelAcceptorImpl interface to acccept multiplexed port.
 *
 */
public class MuxSocketOrChannelAcceptor extends SocketOrChannelAcceptorImpl
    implements MuxAcceptor
{
    private ORB orb;
    private Muxer muxer;
    /**
     * Set only by initialize; it keeps the acceptor from registering with the muxer twice.
     */
    private boolean initialized;

    private static final int GIOP_MAGIC = 0x47494f50; // "GIOP"

    /**
     * Construct the acceptor with muxer instance.
     *
     * @param orb the ORB associated with this acceptor.
     * @param muxer the Muxer
     */
    public MuxSocketOrChannelAcceptor(ORB orb, Muxer muxer) {
        // The superclass is given the muxer's port, so this acceptor reports the shared port
        // rather than one of its own.
        super(orb, muxer.getPort());
        this.orb = orb;
        this.muxer = muxer;
        this.initialized = false;
    }

    public boolean initialize() {
        // Later calls return false and do nothing, so registration and cache setup run at most
        // once.
        if (initialized) return false;

        muxer.registerMuxAcceptor(this);

        // Call to get inbound connection cache in TransportManagerImpl
        // will polulate the cache.
        orb.getCorbaTransportManager().getInboundConnectionCache(this);

        initialized = true;
        return true;
    }

    public boolean initialized() {
        return initialized;
    }

    /**
     * Returning false keeps the ORB from registering an accept event for this acceptor; sockets
     * reach it through handleConnection instead.
     */
    public boolean shouldRegisterAcceptEvent() {
        return false;
    }

    /**
     * Left empty because sockets are handed in rather than accepted here.
     */
    public void accept() {
    }

    /**
     * Assembles four input bytes big-endian, masking each shifted value to its own byte so sign
     * extension cannot leak into higher bits. The connection is claimed only when the result
     * equals GIOP_MAGIC, which is what the bytes G, I, O, P give when read this way.
     */
    public boolean acceptConnection(InputBuffer in) throws IOException {
        // Obtain the 4-byte integer from the protocol headers
        int cint = in.get() << 24 & 0xff000000 |
            in.get() << 16 & 0x00ff0000 |
            in.get() <<  8 & 0x0000ff00 |
            in.get() <<  0 & 0x000000ff ;

        return (cint == GIOP_MAGIC);
    }

    public void handleConnection(Socket socket) {
        // Each socket becomes a connection bound to this acceptor and enters the inbound cache
        // before any read event is registered for it.
        MuxSocketOrChannelConnection line =
            new MuxSocketOrChannelConnection(orb, this, socket);
        getConnectionCache().put(this, line);

        // Only connections that ask for selector-driven reads are registered with the transport
        // manager's selector 0.
        if (line.shouldRegisterServerReadEvent()) {
            Selector selector = orb.getTransportManager().getSelector(0);
            selector.registerForEvent(line.getEventHandler());
        }

        getConnectionCache().reclaim();
    }

    public void close() {
        // Only unregisters from the muxer; connections already handed over are not closed here.
        muxer.unregisterMuxAcceptor(this);
    }

    /**
     * No event handler is needed because no accept event is ever registered.
     */
    public EventHandler getEventHandler() {
        return null;
    }

    public void addToIORTemplate(IORTemplate iorTemplate, Policies policies, String codebase) {
        // The superclass builds the normal profiles first; security components are then added only
        // when the target adapter belongs to an EJB container that has mechanisms configured.
        super.addToIORTemplate(iorTemplate, policies, codebase);

        // add security components.
        CSISecMechanisms mechanisms = getSecurityMechanisms(iorTemplate);
        if (mechanisms != null) {
            addSecurityComponents(iorTemplate, mechanisms);
        }
    }

    private void addSecurityComponents(IORTemplate iorTemplate, CSISecMechanisms mechanisms) {
        // The loop runs over a copy because the SSL branch removes and adds profiles in
        // iorTemplate, which would disturb an iterator over the template itself.
        ArrayList tempList = new ArrayList(iorTemplate);

        Iterator iterator = tempList.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();

            if (!(o instanceof IIOPProfileTemplate)) {
                continue;
            }

            IIOPProfileTemplate iiopProfile = (IIOPProfileTemplate) o;
            GIOPVersion version = iiopProfile.getGIOPVersion();

            // no security component for pre 1.2.
            if (!version.supportsIORIIOPProfileComponents()) {
                continue;
            }

            // When SSL is required, a fresh profile is built on the same host with port 0, takes
            // over all components of the old profile, and replaces it in the template.
            if (mechanisms.isSSLRequired()) {
                // With SSL required, the profile is replaced by one whose
                // primary address has port 0, so no clear-text port is published.
                IIOPAddress primary = iiopProfile.getPrimaryAddress();
                IIOPAddress addr = IIOPFactories.makeIIOPAddress(orb, primary.getHost(), 0);
                IIOPProfileTemplate newProfile =
                    IIOPFactories.makeIIOPProfileTemplate(orb, version, addr);
                // addAll carries over the components the superclass already added, so they survive
                // the replacement.
                newProfile.addAll(iiopProfile);
                iorTemplate.remove(iiopProfile);
                iorTemplate.add(newProfile);

                // add security component to the new profile.
                iiopProfile = newProfile;
            }

            // Each eligible profile gets its own component, built from the same mechanisms.
            iiopProfile.add(makeSecurityComponent(mechanisms));
        }
    }

    /**
     * Get the SecurityMechanisms from Container for the target
     * EJB. So only EJB URLs are supported.
     *
     * @param iorTemplate the Ior for the container in which the
     * security info is included.
     *
     * @return the security info. null for not secur.
     */
    private CSISecMechanisms getSecurityMechanisms(IORTemplate iorTemplate) {
        EJBManager ejbManager = EJBService.getEJBManager();
        // Without an EJB manager there are no containers to look up, so no security component is
        // added.
        if (ejbManager == null) {
            return null;
        }

        Container container = null;
        ObjectAdapterId oaid = iorTemplate.getObjectKeyTemplate().getObjectAdapterId();
        String[] name = oaid.getAdapterName();
        // Only a three-part adapter name of RootPOA, EJB and a container name matches; for
        // example, RootPOA, EJB, orders looks up container orders, while any other shape returns
        // null.
        if (name.length == 3 &&
            name[0].equals("RootPOA") &&
            name[1].equals("EJB")) {

            container = ejbManager.getContainer(name[2]);
        }

        if (container == null) {
            return null;
        }

        return container.getEJBModel().getSecurityMechanisms();
    }

    /**
     * Combines one transport part, one AS context and one SAS context into a single compound
     * mechanism. Its target_requires is the OR of the three layers' requirements, so the compound
     * requires everything that any layer requires.
     */
    private TaggedComponent makeSecurityComponent(CSISecMechanisms mechanisms) {
        // Create transport mechanism
        org.omg.IOP.TaggedComponent transportMech = createTransportMech(mechanisms);

        // Create AS_Context
        AS_ContextSec asContextMech = createASContextMech(mechanisms);

        // Create SAS_ContextSec
        SAS_ContextSec sasContextMech = createSASContextMech(mechanisms);

        // Target requires for compound mech.
        int targetRequires = mechanisms.getTransportRequires() |
            asContextMech.target_requires |
            sasContextMech.target_requires;

        CompoundSecMech[] list = new CompoundSecMech[1];
        list[0] = new CompoundSecMech((short)targetRequires,
                                      transportMech, asContextMech, sasContextMech);

        // The false argument is the list's stateful flag; the list holds exactly one mechanism.
        CompoundSecMechList mechList = new CompoundSecMechList(false, list);
        return new CompoundSecMechListComponent(mechList);
    }

    private org.omg.IOP.TaggedComponent createTransportMech(CSISecMechanisms mechanisms) {
        int transportSupports = mechanisms.getTransportSupports();
        int transportRequires = mechanisms.getTransportRequires();
        if (transportSupports == 0 && transportRequires == 0) {
            // Null transport mech if transport does not support it.
            return new org.omg.IOP.TaggedComponent(TAG_NULL_TAG.value, new byte[0]);
        }

        // Create TLS_SEC_TRANS
        int port = 0;
        // Requiring client trust (EstablishTrustInClient) publishes the muxer's mutual-auth port;
        // otherwise the plain secure port is published.
        if ((transportRequires & EstablishTrustInClient.value) != 0) {
            port = muxer.getMutualAuthPort();
        } else {
            port = muxer.getSecurePort();
        }
        String host = muxer.getHost();

        TransportAddress[] addrs = new TransportAddress[1];
        // The port is narrowed to a short for the IDL unsigned short field, so ports above 32767
        // are stored negative; readers mask them back, as IORToSocketInfoImpl does with 0xFFFF.
        addrs[0] = new TransportAddress(host, (short)port);

        TLS_SEC_TRANS secTrans = new TLS_SEC_TRANS(
            (short)transportSupports, (short)transportRequires, addrs);

        // Encode the sec trans and create TaggedComponent
        EncapsOutputStream out = new EncapsOutputStream(orb);
        // The byte-order flag is written first so readers can call consumeEndian before reading
        // the structure.
        out.putEndian();
        TLS_SEC_TRANSHelper.write(out, secTrans);

        byte[] encoded = out.toByteArray();
        return new org.omg.IOP.TaggedComponent(TAG_TLS_SEC_TRANS.value, encoded);
    }

    private AS_ContextSec createASContextMech(CSISecMechanisms mechanisms) {
        String authMethod = mechanisms.getAuthMethod();
        boolean authRequired = mechanisms.getAuthRequired();

        // A null method, or none in any case, gives an empty AS context with no supports or
        // requires bits and empty mechanism and target name.
        if (authMethod == null ||
            authMethod.equalsIgnoreCase("none")) {
            return new AS_ContextSec((short)0, (short)0, new byte[0], new byte[0]);
        }

        int supports = EstablishTrustInClient.value;
        // Client authentication is always offered once a method is configured, but is required
        // only when authRequired is set; the target name is the GSSUP export of the fixed string
        // default.
        int requires = authRequired ? EstablishTrustInClient.value : 0;

        // Only the GSSUP mechanism is supported.
        byte[] authMechOID = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        byte[] targetName = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID, "default".getBytes());
        return new AS_ContextSec((short)supports, (short)requires, authMechOID, targetName);
    }

    // 创建的是CSIv2的协议组件标签
    private SAS_ContextSec createSASContextMech(CSISecMechanisms mechanisms) {
        int authzSupports = mechanisms.getAuthorizationSupports();
        int authzRequires = mechanisms.getAuthorizationRequires();
        // When both authorization masks are zero, the SAS context is empty, with no naming
        // mechanisms and no identity token types.
        if ((authzSupports | authzRequires) == 0) {
            return new SAS_ContextSec((short)0, (short)0,
                                      new ServiceConfiguration[0], new byte[][]{}, 0);
        }

        byte[][] supportedNamingMechanisms = new byte[1][];
        supportedNamingMechanisms[0] = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
        // all identity token types
        final int supportedIdentityTokenType = 15;

        return new SAS_ContextSec((short)authzSupports, (short)authzRequires,
                                  new ServiceConfiguration[0],
                                  supportedNamingMechanisms,
                                  supportedIdentityTokenType);
    }

    /**
     * Wraps the mechanism list as an ORB tagged component so it can be added to an IIOP profile.
     * Its id is the CSI mechanism list tag, the same tag IORToSocketInfoImpl scans for when it
     * reads TLS addresses back.
     */
    private static class CompoundSecMechListComponent 
        extends TaggedComponentBase 
    {
        private CompoundSecMechList mechList;

        public CompoundSecMechListComponent(CompoundSecMechList mechList) {
            this.mechList = mechList;
        }

        public void writeContents(OutputStream os) {
            CompoundSecMechListHelper.write(os, mechList);
        }

        public int getId() {
            return TAG_CSI_SEC_MECH_LIST.value;
        }
    }

}
