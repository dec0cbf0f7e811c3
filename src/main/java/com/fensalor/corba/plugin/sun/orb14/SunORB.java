/*
 * Extends the Sun ORB in two ways. First, each object reference it creates for an EJB container
 * gets a CSIv2 security mechanism list. Second, requests addressed by wire-format object keys go
 * to a separately registered bootstrap subcontract. When a reference is created, the POA adapter
 * id in its object key finds the container and its security settings; with no EJB manager or
 * container the reference is returned unchanged. The settings are encoded into one
 * TAG_CSI_SEC_MECH_LIST component holding transport (TLS), authentication and attribute-layer
 * parts. process and locate send wire-key requests to the bootstrap subcontract, which must be
 * registered first, and all other keys to the base ORB.
 */
package com.fensalor.corba.plugin.sun.orb14;

import com.fensalor.deploy.runtime.CSISecMechanisms;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.net.Muxer;
import com.fensalor.security.GSSUtil;
import com.sun.corba.se.internal.Interceptors.PIORB;
import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.core.ServerRequest;
import com.sun.corba.se.internal.core.ServerResponse;
import com.sun.corba.se.internal.core.ServerSubcontract;
import com.sun.corba.se.internal.iiop.CDROutputStream;
import com.sun.corba.se.internal.ior.IIOPAddress;
import com.sun.corba.se.internal.ior.IIOPProfile;
import com.sun.corba.se.internal.ior.IIOPProfileTemplate;
import com.sun.corba.se.internal.ior.ObjectKey;
import com.sun.corba.se.internal.ior.ObjectKeyTemplate;
import com.sun.corba.se.internal.ior.POAObjectKeyTemplate;
import com.sun.corba.se.internal.ior.WireObjectKeyTemplate;

import org.omg.CORBA.CompletionStatus;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IOP.TaggedComponent;

public class SunORB extends PIORB {

  /**
   * Handles every request and locate whose object key uses the wire template; stays null until
   * registerBootstrapServer is called.
   */
  private ServerSubcontract bootstrapServer;

  public void registerBootstrapServer(ServerSubcontract sc) {
    bootstrapServer = sc;
  }

  /**
   * Hook run by the base ORB for each new reference. It returns the same IOR when the target has
   * no container-level security settings, and otherwise an IOR with the security component added.
   */
  protected IOR objectReferenceCreated(IOR ior) {
    CSISecMechanisms mechanisms = getSecurityMechanisms(ior);
    if (mechanisms != null) {
      ior = establishTaggedComponents(ior, mechanisms);
    }
    return ior;
  }

  private CSISecMechanisms getSecurityMechanisms(IOR ior) {
    EJBManager ejbManager = EJBService.getEJBManager();
    if (ejbManager == null) return null;

    // retrieve the POA name from the object reference
    ObjectKey objectKey = ior.getProfile().getObjectKey();
    // The cast assumes every reference made here has a POA-style object key; any other template
    // would throw ClassCastException.
    POAObjectKeyTemplate oktemp = (POAObjectKeyTemplate) objectKey.getTemplate();
    byte[] poaId = oktemp.getAdapterId(this);

    // retrieve the EJB container associated with the POA.
    Container container = ejbManager.getContainer(poaId);
    // Adapter ids with no matching container, meaning references not served by an EJB, get no
    // security component.
    if (container == null) return null;

    return container.getEJBModel().getSecurityMechanisms();
  }

  private IOR establishTaggedComponents(IOR ior, CSISecMechanisms mechanisms) {
    IIOPProfile prof = ior.getProfile();
    ObjectKey objectKey = prof.getObjectKey();

    // When SSL is required, the reference is rebuilt from its type id, host and object key with
    // port 0. IORToSocketInfoImpl skips a zero primary port, so clients get no clear-text entry
    // for the primary address.
    if (mechanisms != null && mechanisms.isSSLRequired()) {
      String typeId = ior.getTypeId();

      IIOPProfileTemplate ptemp = (IIOPProfileTemplate) prof.getTemplate();
      IIOPAddress addr = ptemp.getPrimaryAddress();

      ior = new IOR(this, typeId, addr.getHost(), 0, objectKey);
    }

    // The component is added to whichever IOR results, the original one or the rebuilt one.
    TaggedComponent comp = createSecurityTaggedComponent(mechanisms);
    ior = ior.addComponent(comp);

    return ior;
  }

  private TaggedComponent createSecurityTaggedComponent(CSISecMechanisms mechanisms) {
    TaggedComponent transportMech = createTransportMech(mechanisms);
    AS_ContextSec asContextMech = createASContextMech(mechanisms);
    SAS_ContextSec sasContextMech = createSASContextMech(mechanisms);

    // The compound requirement is the union of the three layers' requirement bits. For example,
    // transport requiring 0x40 and AS requiring 0x40 with SAS requiring 0 gives 0x40. With null
    // settings it stays 0.
    int targetRequires = 0;
    if (mechanisms != null) {
      targetRequires =
        mechanisms.getTransportRequires()
        | asContextMech.target_requires
        | sasContextMech.target_requires;
    }

    CompoundSecMech[] list = new CompoundSecMech[1];
    list[0] = new CompoundSecMech((short) targetRequires,
        transportMech,
        asContextMech,
        sasContextMech);

    // One mechanism in the list, marked not stateful.
    CompoundSecMechList mechList = new CompoundSecMechList(false, list);

    CDROutputStream out = (CDROutputStream) newOutputStream();
    // The encapsulation starts with an endian flag; IORToSocketInfoImpl.decodeMechList reads it
    // back with consumeEndian before the helper decodes the list.
    out.putEndian();
    CompoundSecMechListHelper.write(out, mechList);
    byte[] encoded = out.toByteArray();

    return new TaggedComponent(org.omg.IOP.TAG_CSI_SEC_MECH_LIST.value, encoded);
  }

  private TaggedComponent createTransportMech(CSISecMechanisms mechanisms) {
    // Null settings fall back to the defaults below, which support the four listed options but
    // require none.
    int targetSupports = 0, targetRequires = 0;
    if (mechanisms != null) {
      targetSupports = mechanisms.getTransportSupports();
      targetRequires = mechanisms.getTransportRequires();
    } else {
      //
      // Integrity | Confidentiality | EstablishTrustInTarget | EstablishTrustInClient
      //
      targetSupports = 0x66;
      targetRequires = 0;
    }

    // When nothing is supported or required, the result is an empty TAG_NULL_TAG component, which
    // carries no address and so gives clients no SSL endpoint.
    if (targetSupports == 0 && targetRequires == 0) {
      return new TaggedComponent(org.omg.IOP.TAG_NULL_TAG.value, new byte[0]);
    }

    Muxer muxer = Muxer.getMuxer();
    String host = muxer.getHost();

    // EstablishTrustInClient required: use the mutual authentication port.
    int port = ((targetRequires & 0x40) != 0) ? muxer.getMutualAuthPort() : muxer.getSecurePort();

    // There is only one address, the muxer's host. The port is narrowed to short, so 40000 is
    // stored as -25536, and readers must mask it with 0xFFFF to get 40000 back.
    TransportAddress[] address = new TransportAddress[1];
    address[0] = new TransportAddress(host, (short) port);

    TLS_SEC_TRANS tls = new TLS_SEC_TRANS((short) targetSupports, (short) targetRequires, address);
    CDROutputStream out = (CDROutputStream) newOutputStream();
    out.putEndian();
    TLS_SEC_TRANSHelper.write(out, tls);
    byte[] encoded = out.toByteArray();

    return new TaggedComponent(org.omg.IOP.TAG_TLS_SEC_TRANS.value, encoded);
  }

  private AS_ContextSec createASContextMech(CSISecMechanisms mechanisms) {
    // Any auth method other than null or "none" (case ignored) is advertised as GSSUP. It is
    // always supported and required only when the settings say so; null settings default to
    // optional username_password.
    String authMethod = null;
    boolean authRequired = false;
    if (mechanisms != null) {
      authMethod = mechanisms.getAuthMethod();
      authRequired = mechanisms.getAuthRequired();
    } else {
      authMethod = "username_password";
      authRequired = false;
    }

    if (authMethod != null && !authMethod.equalsIgnoreCase("none")) {
      int targetSupports = 0x40; // EstablishTrustInClient
      int targetRequires = authRequired ? 0x40: 0;

      byte[] authMechOID = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);
      // The target name is the GSSUP mechanism's exported form of the fixed name "default".
      byte[] targetName = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID, "default".getBytes());

      return new AS_ContextSec((short) targetSupports,
          (short) targetRequires,
          authMechOID,
          targetName);
    } else {
      // Zeroed masks and empty arrays mean no client authentication layer.
      return new AS_ContextSec((short) 0, (short) 0, new byte[0], new byte[0]);
    }
  }

  private SAS_ContextSec createSASContextMech(CSISecMechanisms mechanisms) {
    // Null settings leave both masks at 0, which gives an empty attribute layer below.
    int authorizationSupports = 0, authorizationRequires = 0;
    if (mechanisms != null) {
      authorizationSupports = mechanisms.getAuthorizationSupports();
      authorizationRequires = mechanisms.getAuthorizationRequires();
    }

    if ((authorizationSupports | authorizationRequires) == 0) {
      return new SAS_ContextSec((short) 0,
          (short) 0,
          new ServiceConfiguration[0],
          new byte[0][],
          0);
    } else {
      // When either mask is non-zero, GSSUP is the single naming mechanism advertised.
      byte[][] supportedNamingMechanisms = new byte[1][];
      supportedNamingMechanisms[0] = GSSUtil.getDER(GSSUtil.GSSUP_MECH_OID);

      int supportedIdentityTokenType = 15; // anonymous | principal | x509 | dn
      return new SAS_ContextSec((short) authorizationSupports,
          (short) authorizationRequires,
          new ServiceConfiguration[0],
          supportedNamingMechanisms,
          supportedIdentityTokenType);
    }
  }

  /**
   * Requests whose object key uses the wire template skip the POA path and run on the bootstrap
   * subcontract between startingDispatch and finishedDispatch. The finally block pairs the two
   * even when dispatch throws. Any throwable becomes a reply with status COMPLETED_MAYBE, since
   * the call may have partly run.
   */
  @Override
  public ServerResponse process(ServerRequest request) {
    ObjectKeyTemplate okt = ((ObjectKey) request.getObjectKey()).getTemplate();
    if (okt instanceof WireObjectKeyTemplate) {
      try {
        startingDispatch();

        try {
          return bootstrapServer.dispatch(request);
        } catch (Throwable ex) {
          return handleThrowableDuringServerDispatch(request, ex, CompletionStatus.COMPLETED_MAYBE);
        }
      } finally {
        finishedDispatch();
      }
    }
    return super.process(request);
  }

  /**
   * Locate requests are split by the same object-key rule as process.
   */
  @Override
  public IOR locate(ObjectKey key) {
    ObjectKeyTemplate okt = key.getTemplate();
    if (okt instanceof WireObjectKeyTemplate) {
      return bootstrapServer.locate(key);
    }
    return super.locate(key);
  }
}
