/*
 * Builds and parses the byte layouts used to carry GSS-API names and tokens, all through static
 * methods with no shared state besides three OID constants. exportName and importName handle a
 * name token made of bytes 4 and 1, a two-byte OID length, the OID's DER, a four-byte name length,
 * then the name. getGSSToken and getMechToken wrap a mechanism token behind tag 96, a DER length
 * and the OID's DER, using the private length helpers. getDER and getOID convert OIDs to and from
 * DER.
 */
package com.fensalor.security;

import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.ObjectIdentifier;

import java.io.IOException;

import org.omg.CORBA.BAD_PARAM;

public class GSSUtil {

	/**
	 * Non-final; each stays null if its constructor throws IOException below, since the catch only
	 * prints the trace.
	 */
	public static ObjectIdentifier GSSUP_MECH_OID = null;
	public static ObjectIdentifier GSS_NT_EXPORT_NAME_OID = null;
	public static ObjectIdentifier GSS_NT_SCOPED_USERNAME_OID = null;
	private static final byte tag_GSSToken = 96;
	private static final byte tag_ObjectId = 6;

	static {
		try {
			// substring(4) drops the "oid:" prefix, passing only the dotted digits.
			GSSUP_MECH_OID = new ObjectIdentifier("oid:2.23.130.1.1.1".substring(4));
			GSS_NT_EXPORT_NAME_OID = new ObjectIdentifier("oid:1.3.6.1.5.6.4".substring(4));
			GSS_NT_SCOPED_USERNAME_OID = new ObjectIdentifier("oid:2.23.130.1.2.1".substring(4));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static byte[] exportName(ObjectIdentifier oid, byte[] name) {
		byte[] oidDER = getDER(oid);
		// Two header bytes, two OID-length bytes and four name-length bytes make the 8; a 9-byte
		// OID and a 5-byte name give 22.
		int tokenSize = 8 + oidDER.length + name.length;
		byte[] token = new byte[tokenSize];
		int pos = 0;
		token[pos++] = 4;
		token[pos++] = 1;
		token[pos++] = (byte) ((oidDER.length >> 8) & 0xFF);
		token[pos++] = (byte) (oidDER.length & 0xFF);
		System.arraycopy(oidDER, 0, token, pos, oidDER.length);
		pos += oidDER.length;
		int nameLen = name.length;
		token[pos++] = (byte) ((nameLen >> 24) & 0xFF);
		token[pos++] = (byte) ((nameLen >> 16) & 0xFF);
		token[pos++] = (byte) ((nameLen >> 8) & 0xFF);
		token[pos++] = (byte) (nameLen & 0xFF);
		System.arraycopy(name, 0, token, pos, nameLen);

		return token;
	}

	public static byte[] importName(ObjectIdentifier oid, byte[] token) {
		if (token[0] != 4 || token[1] != 1) {
			throw new BAD_PARAM();
		} else {
			// The token must hold as many bytes as its length fields declare, or arraycopy throws
			// IndexOutOfBoundsException.
			int oidLen = ((token[2] & 0xFF) << 8) + (token[3] & 0xFF);
			byte oidDER[] = new byte[oidLen];
			System.arraycopy(token, 4, oidDER, 0, oidLen);
			ObjectIdentifier mechOID = getOID(oidDER);
			if (!oid.equals(mechOID)) {
				throw new BAD_PARAM();
			}
			int pos = 4 + oidLen;
			int nameLen = ((token[pos] & 0xFF) << 24) + ((token[pos + 1] & 0xFF) << 16) + ((token[pos + 2] & 0xFF) << 8)
					+ (token[pos + 3] & 0xFF);
			byte name[] = new byte[nameLen];
			System.arraycopy(token, pos + 4, name, 0, nameLen);

			return name;
		}
	}

	public static byte[] getDER(ObjectIdentifier oid) {
		DerOutputStream dos = new DerOutputStream();
		try {
			dos.putOID(oid);
			return dos.toByteArray();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				dos.close();
			} catch (IOException ex) {
			}
		}
	}

	public static ObjectIdentifier getOID(byte[] der) {
		try {
			DerInputStream dis = new DerInputStream(der);
			return dis.getOID();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static byte[] getGSSToken(ObjectIdentifier mechOID, byte[] mechToken) {
		byte[] derOID = getDER(mechOID);
		// E.g. an 11-byte OID and a 20-byte token give inner length 31, which needs one length
		// byte, so 1+1+11+20 = 33 bytes.
		byte[] gssToken = new byte[1 + getDerLengthSize(derOID.length + mechToken.length) + derOID.length
				+ mechToken.length];
		int index = 0;
		gssToken[index++] = tag_GSSToken;
		index = writeDerLength(gssToken, index, derOID.length + mechToken.length);
		System.arraycopy(derOID, 0, gssToken, index, derOID.length);
		index += derOID.length;
		System.arraycopy(mechToken, 0, gssToken, index, mechToken.length);

		return gssToken;
	}

	public static byte[] getMechToken(ObjectIdentifier oid, byte[] gssToken) {
		int index = 0;
		if (gssToken[index++] != tag_GSSToken) {
			throw new RuntimeException("Invalid token");
		}
		int tokLen = readDerLength(gssToken, index);
		// tokLen only tells how many length bytes to skip; the mechanism token is whatever follows
		// the OID up to the array end.
		index += getDerLengthSize(tokLen);
		if (gssToken[index] != tag_ObjectId) {
			throw new RuntimeException("Invalid token");
		}
		byte buf[] = new byte[gssToken.length - index];
		System.arraycopy(gssToken, index, buf, 0, gssToken.length - index);
		ObjectIdentifier mechOID = getOID(buf);
		if (!mechOID.equals(oid)) {
			throw new RuntimeException("Invalid token");
		}
		// Skips the OID by the length of its re-encoding, which matches the bytes read when the
		// DER round-trips unchanged.
		index += getDER(mechOID).length;
		int mechTokenLen = gssToken.length - index;
		byte mechToken[] = new byte[mechTokenLen];
		System.arraycopy(gssToken, index, mechToken, 0, mechTokenLen);

		return mechToken;
	}

	private static int getDerLengthSize(int length) {
		if (length < 128){
			return 1;
		}
		if (length < 256){
			return 2;
		}
		if (length < 65536){
			return 3;
		}
		if (length < 16777216){
			return 4;
		} else {
			return 5;
		}
	}

	/**
	 * -127 to -124 are the long-form prefixes 0x81 to 0x84 for 1 to 4 length bytes; e.g. 300
	 * writes -126, 1, 44 and returns index+3.
	 */
	private static int writeDerLength(byte buf[], int index, int length) {
		if (length < 128){
			buf[index++] = (byte) length;
		} else if (length < 256) {
			buf[index++] = -127;
			buf[index++] = (byte) length;
		} else if (length < 65536) {
			buf[index++] = -126;
			buf[index++] = (byte) (length >> 8);
			buf[index++] = (byte) length;
		} else if (length < 16777216) {
			buf[index++] = -125;
			buf[index++] = (byte) (length >> 16);
			buf[index++] = (byte) (length >> 8);
			buf[index++] = (byte) length;
		} else {
			buf[index++] = -124;
			buf[index++] = (byte) (length >> 24);
			buf[index++] = (byte) (length >> 16);
			buf[index++] = (byte) (length >> 8);
			buf[index++] = (byte) length;
		}
		return index;
	}

	/**
	 * A set high bit means the low seven bits count the big-endian bytes that follow; e.g. 0x82
	 * 0x01 0x2C reads 300.
	 */
	private static int readDerLength(byte buf[], int index) {
		int curLen = 0;
		byte lenByte = buf[index++];
		if ((lenByte & 128) == 128) {
			for (int numBytes = lenByte & 127; numBytes != 0; numBytes--)
				curLen = (curLen << 8) + (buf[index++] & 255);
		} else {
			curLen = lenByte;
		}
		return curLen;
	}

}
