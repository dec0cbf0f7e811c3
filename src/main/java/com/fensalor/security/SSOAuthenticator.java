/*
 * Sends a single sign-on request for a user id over a socket to the security database server. A
 * request tag and the id are written, then a tag byte is read back, and only a REPLY tag is
 * followed by a reply object. Failures surface as IOException. A reply that is a Throwable is
 * rethrown as its own type; any other reply is returned.
 */
package com.fensalor.security;

import java.io.IOException;
import java.net.Socket;

public class SSOAuthenticator extends Authenticator {
    /**
     * @param   socket 连接到security数据库服务器的socket
     */
    SSOAuthenticator(Socket socket)
        throws IOException
    {
        super(socket);
    }

    /**
     * 按用户标识向security数据库服务器请求单点登录认证.
     */
    Object authenticate(String userid)
        throws IOException, AuthenticationException
    {
        Object reply = null;
        try {
            out.writeByte(SSO_REQUEST);
            writeUTF(userid);
            out.flush();

            byte type = in.readByte();
            if (type == Authenticator.REPLY) {
                reply = readObject();
            } else {
                throw new IOException("protocol problem");
            }
        } catch (IOException ex) {
            // IOExceptions, including the protocol error above, pass through unchanged; anything
            // else is wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new IOException("unexpected error: " + ex);
        }

        if (reply instanceof Throwable) {
            if (reply instanceof java.io.IOException) {
                throw (IOException) reply;
            } else if (reply instanceof AuthenticationException) {
                throw (AuthenticationException) reply;
            } else if (reply instanceof RuntimeException) {
                throw (RuntimeException) reply;
            } else if (reply instanceof Error) {
                throw (Error) reply;
            } else {
                throw new IOException("unexpected error: " + reply);
            }
        } else {
            return reply;
        }
    }
}
