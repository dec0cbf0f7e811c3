/*
 * Turns an IOR into the socket endpoints the ORB may connect to, in this order: the clear-text
 * primary address, the clear-text alternate addresses, then one SSL endpoint for each compound
 * mechanism whose transport layer is TLS. CSI security components are decoded from their CDR
 * encapsulations with the process-wide ORB. Hosts are lowercased in every entry.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.impl.encoding.EncapsInputStream;
import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.AlternateIIOPAddressComponent;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.transport.IORToSocketInfo;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.TaggedComponent;

public class IORToSocketInfoImpl implements IORToSocketInfo {
  // The SocketInfo list is ordered as follows:
  // 1. non-secure endpoints: the primary address (if its port is non-zero), then the alternate addresses
  // 2. secure endpoints, one for each TLS transport mechanism.
  //
  public List getSocketInfo(IOR ior) {
    final List result = new ArrayList();

    // ORB.init() with no arguments returns the singleton ORB, used here only to decode
    // encapsulations.
    org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();

    IIOPProfileTemplate iiopProfile = (IIOPProfileTemplate) ior.getProfile().getTaggedProfileTemplate();

    IIOPAddress primary = iiopProfile.getPrimaryAddress();
    String host = primary.getHost().toLowerCase();
    int port = primary.getPort();

    // A primary port of 0, as SunORB writes when SSL is required, adds no clear-text entry.
    if (port != 0) {
      SocketInfo socketInfo = createSocketInfo("IIOP_CLEAR_TEXT", host, port);
      result.add(socketInfo);
    }

    // 3: alternate IIOP address components
    for (Iterator iterator = iiopProfile.iteratorById(org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS.value); iterator.hasNext(); ) {
      AlternateIIOPAddressComponent alternate = (AlternateIIOPAddressComponent) iterator.next();
      host = alternate.getAddress().getHost().toLowerCase();
      port = alternate.getAddress().getPort();

      SocketInfo socketInfo = createSocketInfo("IIOP_CLEAR_TEXT", host, port);
      result.add(socketInfo);
    }

    for (Iterator iterator = iiopProfile.iteratorById(org.omg.IOP.TAG_CSI_SEC_MECH_LIST.value); iterator.hasNext(); ) {
      TaggedComponent comp = ((com.sun.corba.se.spi.ior.TaggedComponent) iterator.next()).getIOPComponent(orb);
      CompoundSecMechList mechList = decodeMechList(orb, comp.component_data);
      // Only the first address of each TLS mechanism is used; a mechanism whose transport tag is
      // TAG_NULL_TAG adds nothing.
      for (CompoundSecMech mech : mechList.mechanism_list) {
        if (mech.transport_mech.tag == org.omg.IOP.TAG_TLS_SEC_TRANS.value) {
          TLS_SEC_TRANS tls = decodeTLSTrans(orb, mech.transport_mech.component_data);
          host = tls.addresses[0].host_name.toLowerCase();
          // Masking undoes the sign extension of the short port, so -25536 becomes 40000.
          port = ((int) tls.addresses[0].port) & 0xFFFF;
          SocketInfo socketInfo = createSocketInfo("SSL", host, port);
          result.add(socketInfo);
        }
      }
    }

    return result;
  }

  private CompoundSecMechList decodeMechList(org.omg.CORBA.ORB orb, byte[] data) {
    // The data must start with the endian octet written by putEndian; consumeEndian reads it and
    // sets the byte order for the rest.
    EncapsInputStream in = new EncapsInputStream(orb, data, data.length);
    in.consumeEndian();
    return CompoundSecMechListHelper.read(in);
  }

  private TLS_SEC_TRANS decodeTLSTrans(org.omg.CORBA.ORB orb, byte[] data) {
    EncapsInputStream in = new EncapsInputStream(orb, data, data.length);
    in.consumeEndian();
    return TLS_SEC_TRANSHelper.read(in);
  }

  private SocketInfo createSocketInfo(final String type, final String host, final int port) {
    // A fixed holder that returns the three captured values.
    return new SocketInfo() {
      public String getType() { return type; }
      public String getHost() { return host; }
      public int getPort() { return port; }
    };
  }
}
