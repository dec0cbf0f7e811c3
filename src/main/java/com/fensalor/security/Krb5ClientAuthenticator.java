/*
 * Runs the client side of a GSS-API handshake over the socket streams inherited from
 * Authenticator: it announces the request, reads the server's principal name, and exchanges
 * context tokens until the server sends something else, then reads a reply object. A reply that is
 * a Throwable is rethrown or wrapped, otherwise returned; the context is disposed on every path.
 */
package com.fensalor.security;

import java.io.IOException;
import java.net.Socket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

final class Krb5ClientAuthenticator extends Authenticator {
	
	Krb5ClientAuthenticator(Socket socket) throws IOException {
		super(socket);
	}

	Object authenticate(GSSCredential cred) throws IOException, AuthenticationException {
		GSSContext context = null;
		Object reply = null;
		try {
			out.writeByte(KRB5_REQUEST);
			out.flush();
			if (in.readByte() != Authenticator.KRB5_REQUEST){
				throw new IOException("protocol problem");
			}
			String server = readUTF();
			if (server == null) {
				throw new AuthenticationException("Kerberos authentication is disabled");
			}
			Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
			GSSManager manager = GSSManager.getInstance();
			GSSName serverName = manager.createName(server, null);
			// Lifetime 0 equals GSSContext.DEFAULT_LIFETIME.
			context = manager.createContext(serverName, krb5Oid, cred, 0);
			context.requestMutualAuth(true);
			context.requestConf(true);
			context.requestInteg(true);
			byte[] token = new byte[0];
			byte type = 0;
			while (true) {
				// Starts with an empty input token; initSecContext returns null when it has
				// nothing to send.
				token = context.initSecContext(token, 0, token.length);
				if (token != null) {
					out.writeByte(KRB5_TOKEN);
					writeBytes(token);
					out.flush();
				}
				type = in.readByte();
				// A token arriving after establishment also ends the loop, then fails the REPLY
				// check below.
				if (type != Authenticator.KRB5_TOKEN || context.isEstablished()) {
					break;
				}
				token = readBytes();
			}
			if (type != Authenticator.REPLY) {
				throw new IOException("protocol problem");
			}
			reply = readObject();
			// Without an established context, only an error reply is accepted.
			if (!context.isEstablished() && !(reply instanceof Throwable)) {
				throw new IOException("protocol problem");
			}
		} catch (GSSException ex) {
			throw new AuthenticationException(ex.getMessage());
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("unexpected error: " + ex);
		} finally {
			if (context != null)
				try {
					context.dispose();
				} catch (GSSException ex) {
				}
		}
		if (reply instanceof Throwable) {
			// Other Throwables, checked types that can't be rethrown unchanged here, become an
			// IOException.
			if (reply instanceof IOException) {
				throw (IOException) reply;
			}
			if (reply instanceof AuthenticationException) {
				throw (AuthenticationException) reply;
			}
			if (reply instanceof RuntimeException) {
				throw (RuntimeException) reply;
			}
			if (reply instanceof Error) {
				throw (Error) reply;
			} else {
				throw new IOException("Unexpected error: " + reply);
			}
		}
		return reply;
	}
	
}
