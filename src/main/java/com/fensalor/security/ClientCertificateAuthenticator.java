/*
 * Client side of certificate login: it sends CERT_REQUEST followed by the serialized certificate
 * path and expects REPLY straight away, with no challenge round. The reply object is returned, or
 * rethrown when the server sent a Throwable.
 */
package com.fensalor.security;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertPath;

final class ClientCertificateAuthenticator extends Authenticator {
    ClientCertificateAuthenticator(Socket socket) throws IOException {
        super(socket);
    }

    Object authenticate(CertPath cred)
    throws IOException, AuthenticationException {
        Object reply = null;
	try {
            out.writeByte(CERT_REQUEST);
            // The serialized CertPath must fit in 8192 bytes; a longer chain fails in writeBytes
            // with an IOException.
            writeObject(cred);
            out.flush();
            byte type = in.readByte();
            // Any other type byte, CHALLENGE included, is a protocol error here.
            if (type != Authenticator.REPLY) {
                throw new IOException("protocol problem");
            }
            reply = readObject();
	} catch (IOException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new IOException("unexpected error: " + ex);
	}
        if (reply instanceof Throwable) {
            if (reply instanceof IOException) {
                throw (IOException)reply;
            } else if (reply instanceof AuthenticationException) {
                throw (AuthenticationException)reply;
            } else if (reply instanceof RuntimeException) {
                throw (RuntimeException)reply;
            } else if (reply instanceof Error) {
                throw (Error)reply;
            } else {
                throw new IOException("unexpected error: " + reply);
            }
        } else {
            return reply;
        }
    }
}
