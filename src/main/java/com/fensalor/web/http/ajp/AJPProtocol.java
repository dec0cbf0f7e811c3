/*
 * Base for AJP request protocols that encodes versions as 1000 times major plus minor and copies
 * strings into message bytes, leaving request reading and the AJP streams to subclasses.
 */
package com.fensalor.web.http.ajp;

import com.fensalor.web.http.Connection;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.util.MessageBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AJPProtocol extends HttpProtocol {
    public AJPProtocol(Connection con) {
	super(con);
    }

    public AJPProtocol(Connection con, int maxPacketSize) {
	super(con, maxPacketSize);
    }

    /**
     * Example: major 1 and minor 3 give 1003, and the two methods below recover 1 by division and
     * 3 by remainder.
     */
    public static final int AJP_VERSION(int major, int minor) {
	return 1000 * major + minor; 
    }

    public static final int AJP_MAJOR_VERSION(int number) {
	return number / 1000;
    }

    public static final int AJP_MINOR_VERSION(int number) {
	return number % 1000;
    }

    public static final int AJP_1_2 = AJP_VERSION(1, 2);

    public static final int AJP_1_3 = AJP_VERSION(1, 3);

    public static final int AJP_1_4 = AJP_VERSION(1, 4);

    /**
     * A null string leaves the target untouched; other strings are encoded with the platform
     * default charset.
     */
    protected void setBytes(MessageBytes mb, String str) {
	if (str == null) {
	    return;
	}

	byte[] b = str.getBytes();
	mb.setBytes(b, 0, b.length);
    }

    public abstract InputStream getAJPInputStream() throws IOException;

    public abstract OutputStream getAJPOutputStream();

    /**
     * Does nothing by default; subclasses override it to read a request.
     */
    public void read(InputStream inStream) throws IOException {
    }
}
