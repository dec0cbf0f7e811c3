/*
 * Client side of the REQUEST2 exchange: like the digest variant, except that on a CHALLENGE it
 * sends the password's string form itself through the length-limited writeUTF instead of a digest.
 * The server's REPLY object is returned, or rethrown when it is a Throwable.
 */
package com.fensalor.security;

import com.fensalor.security.realm.PasswordCredential2;

import java.io.IOException;
import java.net.Socket;

final class ClientAuthenticator2 extends Authenticator {
    ClientAuthenticator2(Socket socket) throws IOException {
        super(socket);
    }

    Object authenticate(String userid, PasswordCredential2 cred)
    throws IOException, AuthenticationException {
        Object reply = null;
	try {
            out.writeByte(REQUEST2);
            writeUTF(userid);
            out.flush();
            byte type = in.readByte();
            if (type == Authenticator.CHALLENGE) {
                // The password string counts against the 8192-byte limit; a longer one fails with
                // an IOException before anything is written.
                writeUTF(String.valueOf(cred.getPassword()));
                out.flush();
                type = in.readByte();
            }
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
                // Checked throwables other than IOException and AuthenticationException cannot be
                // rethrown as declared, so they are reported inside an IOException message.
                throw new IOException("unexpected error: " + reply);
            }
        } else {
            return reply;
        }
    }
}
