/*
 * Turns an IOR's IIOP profile into the list of socket endpoints the ORB may connect to.
 * getSocketInfo collects entries in order: the primary address as clear-text IIOP unless its port
 * is 0, then each alternate IIOP address as clear text, then the first address of each TLS
 * transport in every CSIv2 mechanism list component as SSL. The mechanism list and TLS transport
 * bytes are CDR encapsulations, decoded by the two helper methods. Each entry is a small
 * SocketInfo made by createSocketInfo.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.impl.encoding.EncapsInputStream;
import com.fensalor.corba.ee.spi.ior.IOR;
import com.fensalor.corba.ee.spi.ior.iiop.AlternateIIOPAddressComponent;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPAddress;
import com.fensalor.corba.ee.spi.ior.iiop.IIOPProfileTemplate;
import com.fensalor.corba.ee.spi.transport.IORToSocketInfo;
import com.fensalor.corba.ee.spi.transport.SocketInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.ORB;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;

/**
 * Returns the information that allows the ORB to open a socket
 * to connect to the target of the given IOR.
 *
 */
public class IORToSocketInfoImpl implements IORToSocketInfo {

  

    public List getSocketInfo(IOR ior) {
        List result = new ArrayList();
        // The no-argument ORB.init() returns the singleton ORB; here it is only used to convert
        // tagged components and to build the decoding streams.
        ORB orb = ORB.init();

        // The cast assumes the profile template is IIOP; any other kind fails with
        // ClassCastException.
        IIOPProfileTemplate iiopProfile = (IIOPProfileTemplate) ior.getProfile().getTaggedProfileTemplate();

        // Use primary address
        IIOPAddress primary = iiopProfile.getPrimaryAddress();
        // Hosts are lowercased here and for every later entry, so all returned host strings share
        // one case.
        String host = primary.getHost().toLowerCase();
        int port = primary.getPort();

        // A port of 0 means the profile publishes no clear-text port; MuxSocketOrChannelAcceptor
        // writes such a profile when SSL is required, so no clear-text entry is added.
        if  (port != 0) {
            SocketInfo socketInfo = createSocketInfo("IIOP_CLEAR_TEXT", host, port);
            result.add(socketInfo);
        } 

        // Alternate addresses are added without the port-0 check applied to the primary address.
        Iterator iterator = iiopProfile.iteratorById(TAG_ALTERNATE_IIOP_ADDRESS.value );
        while (iterator.hasNext()) {
            AlternateIIOPAddressComponent alternate = (AlternateIIOPAddressComponent) iterator.next();
            host = alternate.getAddress().getHost().toLowerCase();
            port = alternate.getAddress().getPort();

            SocketInfo socketInfo = createSocketInfo("IIOP_CLEAR_TEXT", host, port);
            result.add(socketInfo);
        }

        iterator = iiopProfile.iteratorById( TAG_CSI_SEC_MECH_LIST.value );
        while (iterator.hasNext()) {
            // Technique for decoding the TaggedComponent.
            com.fensalor.corba.ee.spi.ior.TaggedComponent tcComponent =
                (com.fensalor.corba.ee.spi.ior.TaggedComponent) iterator.next();
            // The ORB's own component type is converted to the standard IOP form to reach its raw
            // component_data bytes.
            org.omg.IOP.TaggedComponent tagComponent = tcComponent.getIOPComponent( orb ) ;

            CompoundSecMechList csmList = 
                decodeMechList(orb,tagComponent.component_data);

            for (CompoundSecMech mech : csmList.mechanism_list) {
                // Only TLS transports carry addresses to connect to; null-tag and other transports
                // are skipped.
                if (mech.transport_mech.tag != TAG_TLS_SEC_TRANS.value) {
                    continue ;
                }
                TLS_SEC_TRANS tlsTrans =
                    decodeTLSTrans(orb, mech.transport_mech.component_data);
                // Only the first address of each TLS transport is used; an empty address array
                // would throw ArrayIndexOutOfBoundsException.
                host = tlsTrans.addresses[0].host_name.toLowerCase();
                // The port is an IDL unsigned short held in a Java short, so masking with 0xFFFF
                // recovers values above 32767; for example, a stored -1 becomes 65535.
                port = tlsTrans.addresses[0].port & 0x0000FFFF;

                SocketInfo socketInfo = createSocketInfo("SSL", host, port);
                result.add(socketInfo);
            }
            
        }    


        return result;
    }

    private CompoundSecMechList decodeMechList(ORB orb,
                                               byte[] byteArray) {
        EncapsInputStream istr = 
            new EncapsInputStream(orb,
                                  byteArray,
                                  byteArray.length) ;
        // The encapsulation starts with a byte-order flag, which must be read before the structure
        // itself.
        istr.consumeEndian() ;
        return CompoundSecMechListHelper.read(istr);
    }    

    private TLS_SEC_TRANS decodeTLSTrans(ORB orb,
                                         byte[] byteArray) {
        EncapsInputStream istr = new EncapsInputStream(
            orb, byteArray, byteArray.length);
        istr.consumeEndian();
        return TLS_SEC_TRANSHelper.read(istr);
    }    

    /**
     * The type string is IIOP_CLEAR_TEXT or SSL in this class; the returned object only reports
     * the three captured values.
     */
    private SocketInfo createSocketInfo(final String type, final String host, final int port) {
        return new SocketInfo() {
            public String getType() {
                return type;
            }

            public String getHost() {
                return host;
            }

            public int getPort() {
                return port;
            }
        };
    }

}
