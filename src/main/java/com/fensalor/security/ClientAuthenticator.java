/*
 * Runs the client side of the password challenge exchange. It sends REQUEST and the user id,
 * answers a CHALLENGE with an MD5 digest of the user id, the server's random bytes and the
 * password, then reads the server's REPLY object. A Throwable in the reply is rethrown locally;
 * any other object is the result.
 */
package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;

import java.io.IOException;
import java.net.Socket;

final class ClientAuthenticator extends Authenticator {
    ClientAuthenticator(Socket socket) throws IOException {
        super(socket);
    }

    Object authenticate(String userid, PasswordCredential cred)
    throws IOException, AuthenticationException {
	Password password = new Password(cred.getPassword());
        Object reply = null;
	try {
            out.writeByte(REQUEST);
            writeUTF(userid);
            out.flush();
            byte type = in.readByte();
            // A server may skip the challenge and answer with REPLY at once, in which case no
            // password material is sent.
            if (type == Authenticator.CHALLENGE) {
                byte[] random = readBytes();
                byte[] digest = computeDigest(userid, password.getBytes(), random);
                out.writeByte(Authenticator.CHALLENGE);
                writeBytes(digest);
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
                throw new IOException("unexpected error: " + reply);
            }
        } else {
            return reply;
        }
    }
}
