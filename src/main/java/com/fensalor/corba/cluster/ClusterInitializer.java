/*
 * Registers the cluster client and server interceptors while the ORB initializes, and connects
 * them to the view and session transfer objects held by the ORBFactory singleton. Nothing is
 * registered unless both transfers exist.
 */
package com.fensalor.corba.cluster;

import com.fensalor.corba.ORBFactory;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class ClusterInitializer extends LocalObject 
                                implements ORBInitializer {
    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
	ORBFactory factory = ORBFactory.getInstance();
	ViewTransfer vxf = factory.getViewTransfer();
        SessionStateTransfer txf = factory.getSessionStateTransfer();
	if (vxf == null || txf == null) {
	    return; 
	}

	try {
	    // CDR encapsulation, GIOP 1.2
	    Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value,
					     (byte)1, (byte)2);
	    // Both interceptors share this CDR encapsulation codec at version 1.2, so each can decode
	    // the contexts the other encodes.
	    Codec codec = info.codec_factory().create_codec(encoding);

	    ClientRequestInterceptor cri = 
		new ClusterClientRequestInterceptor(codec, vxf, txf);
	    info.add_client_request_interceptor(cri);

	    ServerRequestInterceptor sri = 
		new ClusterServerRequestInterceptor(codec);
	    info.add_server_request_interceptor(sri);
	} catch (Exception ex) {
	    // A failure is only printed. If it happens after the client interceptor is added, the
	    // server interceptor is never registered.
	    ex.printStackTrace();
	}
    }
}
