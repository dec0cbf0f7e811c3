package com.fensalor.web.http.tcp;

import com.fensalor.web.resources.Resources;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class TCP_BIOProtocol extends TCPProtocol {
    private InputStream socketInputStream;
    private InputStream inStream; // reads through the protocol buffer

    private Socket socket;

    /**
     * Create a request for a connection.
     *
     * @param con - the connection owns this request
     */
    TCP_BIOProtocol(TCPConnection con) {
        super(con);
        this.socket = con.getSocket();
    }

    /**
     * This class supports instances pooling so it is not a real constructor.
     */
    public void init() {
        this.socket = ((TCPConnection)connection).getSocket();
    }

    /**
     * SSL attributes are set on every request before parsing.
     */
    protected void read(InputStream in) throws IOException {
        Socket sock = socket;
        if (sock instanceof SSLSocket) {
            setSSLInfo((SSLSocket)sock);
        }

        socketInputStream = in;
        int keepaliveTimeout =
            connection.getEndpoint().getServer().getServerConfig().getKeepAliveTimeout();
        // Between requests on a reused connection with nothing buffered, the first read waits up
        // to the keep-alive timeout. It is given in seconds, e.g. 15 becomes 15000 ms. The
        // previous timeout is then restored.
        if (connection.getProcessedCount() > 0 && pos >= lastValid) {
            int oldTimeout = sock.getSoTimeout();
            sock.setSoTimeout(keepaliveTimeout * 1000);
            if (fill() == -1) {
                throw new EOFException(Resources._T("ERR_EOF_IN_REQUEST"));
            }
            sock.setSoTimeout(oldTimeout);
        }

        parse();
    }

    public void parse() throws IOException {
        parseRequestLine();
        parseHeaders();
        prepareRequest();
    }

    /**
     * Read new bytes from the network.
     */
    protected int doRead(boolean block) throws IOException {
        // Reads at pos, up to the free space after lastValid.
        return socketInputStream.read(buf, pos, buf.length - lastValid);
    }

    /**
     * Parallel arrays: the first cipherEntry found in the suite name picks the key size at the
     * same index. A suite matching none gets 0, e.g. "TLS_RSA_WITH_3DES_EDE_CBC_SHA" gives 168.
     */
    private static final String[] cipherEntry = {
        "_WITH_NULL_", "_WITH_IDEA_CBC_", "_WITH_RC2_CBC_40_",
        "_WITH_RC4_40_", "_WITH_RC4_128_", "_WITH_DES40_CBC_",
        "_WITH_DES_CBC_", "_WITH_3DES_EDE_CBC_"
    };
    private static final Integer[] keysizeValue = {
        new Integer(0), new Integer(128), new Integer(40), new Integer(40),
        new Integer(128), new Integer(40), new Integer(56), new Integer(168)
    };

    /**
     * When the request uses SSL, retrieves cipher size, cipher type, and
     * certificate information (if any) and put those pieces into the
     * request as attributes for later use.
     */
    private void setSSLInfo(SSLSocket sock) {
        isSecure = true;
        SSLSession sess = sock.getSession();

        String cipherSuite = sess.getCipherSuite();
        if (cipherSuite != null) {
            Integer keySize = new Integer(0);
            for (int i = 0; i < cipherEntry.length; i++) {
                if (cipherSuite.indexOf(cipherEntry[i]) >= 0) {
                    keySize = keysizeValue[i];
                    break;
                }
            }
            request.setAttribute("javax.servlet.request.cipher_suite", cipherSuite);
            request.setAttribute("javax.servlet.request.key_size", keySize);
        }

        // Without a peer certificate the certificate attribute is not set.
        try {
            Certificate[] certs = sess.getPeerCertificates();
            request.setAttribute("javax.servlet.request.X509Certificate", certs);
        } catch (SSLPeerUnverifiedException e) {
            // no peer certificates
        }
    }
    
    public InputStream getInputStream() {
        // Created once and reused for every request on this protocol object.
        if (inStream == null) {
            inStream = new TCPProtocol.BufferedInputStream();
        }
        return inStream;
    }

    /**
     * Release resources of this instance for reuse.
     */
    public void recycle() {
        super.recycle();
        socket = null;
        socketInputStream = null;
    }
}
