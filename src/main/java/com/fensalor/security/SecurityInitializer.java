/*
 * Runs during ORB initialization: pre_init registers a SecurityControllerImpl as the
 * "SecurityController" initial reference, and post_init installs one RequestInterceptor that
 * shares that controller on both the client and server request paths.
 */
package com.fensalor.security;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

public class SecurityInitializer extends LocalObject
    implements ORBInitializer
{
    private SecurityControllerImpl sc;

    public void pre_init(ORBInitInfo info) {
        try {
            // If authHost and authPort are set, reuse the primary security controller.
            String authHost = System.getProperty("com.fensalor.security.authHost");
            String authPort = System.getProperty("com.fensalor.security.authPort");
            if (authHost != null && authPort != null) {
                // When both properties are set, the primary controller is reused; if none exists
                // yet, the null check below creates a new one.
                sc = (SecurityControllerImpl) Security.getPrimarySecurityController();
            }

            // Otherwise create a new security controller.
            if (sc == null) {
                sc = new SecurityControllerImpl();
            }

            info.register_initial_reference("SecurityController", sc);
        }
        catch(Exception ex) {
            // Failures are only printed, so ORB initialization continues without the reference.
            ex.printStackTrace();
        }
    }

    public void post_init(ORBInitInfo info) {
        try {
            // The CDR encapsulation codec, with major version 1 and minor version 2, is handed to
            // the interceptor.
            Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2);
            Codec codec = info.codec_factory().create_codec(encoding);
            RequestInterceptor interceptor =
               new RequestInterceptor(sc, codec);
            info.add_client_request_interceptor(interceptor);
            info.add_server_request_interceptor(interceptor);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
