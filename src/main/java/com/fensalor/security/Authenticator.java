/*
 * Base for the socket authentication exchanges: it holds buffered data streams over one socket and
 * defines the message type bytes and the framing that subclasses use. Strings travel as a two-byte
 * length plus modified UTF-8, with 0xffff marking null. Byte arrays travel as a two-byte length
 * plus data, and objects as serialized bytes framed like a byte array. Each frame is capped at
 * MAX_DATA_LENGTH both when sending and when receiving.
 */
package com.fensalor.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;
import java.net.Socket;
import java.security.MessageDigest;

abstract class Authenticator {
    /**
     * One-byte message types: a client writes one before each request and reads one at the start
     * of each response.
     */
    static final byte REQUEST = 1;
    static final byte CHALLENGE = 2;
    static final byte REPLY = 3;
    static final byte KRB5_REQUEST = 4;
    static final byte KRB5_TOKEN = 5;
    static final byte CERT_REQUEST = 6;
    static final byte SSO_REQUEST = 7;
    static final byte REQUEST2 = 8;

    /**
     * Upper bound on any single framed payload; it also keeps real string lengths below the 0xffff
     * null marker.
     */
    static final int MAX_DATA_LENGTH = 8192;

    protected Socket socket;
    protected DataInputStream in;
    protected DataOutputStream out;

    Authenticator() {}

    /**
     * Output is buffered, so callers must flush after each message before waiting for a reply.
     */
    Authenticator(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    /**
     * Hashes the user id in DataOutputStream's own UTF form, then the random challenge, then the
     * secret bytes. Both sides must join them in this order or the MD5 digests will not match.
     */
    byte[] computeDigest(String userid, byte[] bytes, byte[] random) {
	try {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bos);
	    out.writeUTF(userid);
            out.write(random);
	    out.write(bytes);
	    out.flush();
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    return md.digest(bos.toByteArray());
	} catch (Exception ex) {
	    throw new RuntimeException(ex.toString());
	}
    }

    void writeUTF(String str) throws IOException {
        if (str == null) {
            out.writeShort(0xffff);
            return;
        }
        // Two passes: the first sizes the encoding so an oversized string is rejected before any
        // byte is written, and the second fills the buffer that goes out in one write.
        int strlen = str.length();
        int utflen = 0;
        char[] ch = new char[strlen];
        int count = 0;
        str.getChars(0, strlen, ch, 0);
        for (int i = 0; i < strlen; i++) {
            int c = (int)ch[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                // Chars 0x0080 to 0x07FF and the char 0 take two bytes, so no zero byte appears in
                // the output; for example "aé" gives length 3 and bytes 00 03 61 C3 A9.
                utflen += 2;
            }
        }
        if (utflen > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }
        byte[] bytes = new byte[utflen + 2];
        bytes[count++] = (byte)((utflen >>> 8) & 0xff);
        bytes[count++] = (byte)((utflen >>> 0) & 0xff);
        for (int i = 0; i < strlen; i++) {
            int c = (int)ch[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                bytes[count++] = (byte)c;
            } else if (c > 0x07FF) {
                bytes[count++] = (byte)(0xe0 | ((c >> 12) & 0x0f));
                bytes[count++] = (byte)(0x80 | ((c >> 6) & 0x3f));
                bytes[count++] = (byte)(0x80 | ((c >> 0) & 0x3f));
            } else {
                bytes[count++] = (byte)(0xc0 | ((c >> 6) & 0x1f));
                bytes[count++] = (byte)(0x80 | ((c >> 0) & 0x3f));
            }
        }
        out.write(bytes);
    }

    String readUTF() throws IOException {
        // Reads the length as unsigned so the 0xffff null marker can be told apart from real
        // lengths.
        int utflen = in.readUnsignedShort();
        if (utflen == 0xffff) {
            return null;
        }
        if (utflen > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }
        StringBuffer str = new StringBuffer(utflen);
        byte[] bytes = new byte[utflen];
        int count = 0;
        in.readFully(bytes, 0, utflen);
        while (count < utflen) {
            int c = (int)bytes[count] & 0xff;
            int c2, c3;
            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    count++;
                    str.append((char)c);
                    break;
                case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    // Checks that the whole multi-byte sequence fits within the declared length
                    // before reading its continuation byte.
                    if (count > utflen) {
                        throw new UTFDataFormatException();
                    }
                    c2 = bytes[count - 1];
                    // Continuation bytes are sign-extended when assigned, but masking with 0xC0
                    // still isolates their top two bits.
                    if ((c2 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    str.append((char)(((c & 0x1F) << 6) | (c2 & 0x3F)));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx*/
                    count += 3;
                    if (count > utflen) {
                        throw new UTFDataFormatException();
                    }
                    c2 = bytes[count - 2];
                    c3 = bytes[count - 1];
                    if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
                        throw new UTFDataFormatException();
                    }
                    str.append((char)(((c & 0x0F) << 12) |
                                ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0)));
                    break;
                default:
                    /* 10xx xxxx, 1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        return str.toString();
    }

    /**
     * Unlike writeUTF, there is no null marker here; the length is written as a short and read
     * back unsigned.
     */
    void writeBytes(byte[] bytes) throws IOException {
        if (bytes.length > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    byte[] readBytes() throws IOException {
        int len = in.readUnsignedShort();
        if (len > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * Serializes into memory first so the object is framed and size-checked like any byte array; a
     * serialized form over 8192 bytes fails with an IOException.
     */
    void writeObject(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.flush();
        writeBytes(bos.toByteArray());
    }

    Object readObject() throws IOException, ClassNotFoundException {
        byte[] data = readBytes();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bis);
        return ois.readObject();
    }
}
