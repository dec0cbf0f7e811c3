package com.fensalor.web.http.ajp12;

import com.fensalor.web.http.ajp.AjpInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class Ajp12InputStream extends AjpInputStream {
    /**
     * Construct the input stream with the underlying socket input stream
     * 
     * @param in The underlying socket input stream
     */
    public Ajp12InputStream(InputStream in) {
	super(in);
    }

    /**
     * Construct the input stream with the buffer size specified.
     * 
     * @param in The underlying socket input stream
     * @param bufsize The buffer size
     */
    public Ajp12InputStream(InputStream in, int bufsize) {
	super(in, bufsize);
    }

    /**
     * Read next string.
     * 
     * @param def Default return value
     * @return The string
     * @exception IOException if an I/O error occurs
     */
    public String readString(String def) throws IOException {
	// Each string is length-prefixed, and length 0xFFFF marks an absent value, which returns def.
	int len = readInt();
	if (len == 0xffff)
	    return def;

	byte b[] = new byte[len];
	// Loops because read may return fewer bytes than asked. End of stream before len bytes throws
	// EOFException.
	for (int n = 0; n < len;) {
	    int count = read(b, n, len - n);
	    if (count < 0)
		throw new EOFException();

	    n += count;
	}

	// Decoded with the platform default charset.
	return new String(b);
    }
}
