/*
 * Parses a Base64 token made of a 4-byte header, an 8-byte creation time, an 8-byte expiry time, a
 * user name and a 20-byte SHA-1 digest. The constructor does all the parsing, and an unexpected
 * header throws. isValid hashes the header, creation, expiry and user name bytes followed by the
 * decoded secret, compares the result with the token's digest and requires a future expiry. The
 * outcome is cached. getSimpleUserName derives the CN value from the full name and caches it too.
 */
package com.fensalor.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;

public class LdapLTPAUser {


	private byte[] dominoSecret;
	private String userName;
	private String simpleName;
	private Date createDate;
	private Date expireDate;
	
	/**
	 * These hold the raw token segments, so that isValid rehashes exactly the bytes that were
	 * received.
	 */
	private byte[] shas = null;
	private byte[] header = null;
	private byte[] creation = null;
	private byte[] expires = null;
	private byte[] username = null;
	/**
	 * Null until the first isValid call. After that the cached answer is returned, even if
	 * expireDate is changed through the setter.
	 */
	private Boolean isValid = null;
	

	final String CHARSET = "UTF-8";

	public LdapLTPAUser(String ltpaDominoSecret, String ltpaToken) {
		parseUser(ltpaDominoSecret, ltpaToken);
	}

	public String getSimpleUserName() {
		if (simpleName != null) {
			return simpleName;
		}
		simpleName = getUserName();
		// "CN=Jane Doe,O=Org" yields "Jane Doe". A name with no CN= part, or with no comma after
		// it, is returned whole.
		int s = simpleName.indexOf("CN=");
		if (s != -1) {
			int es = simpleName.indexOf(",", s);
			if (es != -1) {
				simpleName = simpleName.substring(s + 3, es);
			}
		}
		return simpleName;
	}

	public boolean isValid() {
		if(isValid!=null){
			return isValid;
		}
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			ostream.write(header);
			ostream.write(creation);
			ostream.write(expires);
			ostream.write(username);
			// The secret goes last, after the token fields in their token order, so the digest
			// matches the way the token was signed.
			ostream.write(dominoSecret);
			byte[] digest = md.digest(ostream.toByteArray());
			isValid = MessageDigest.isEqual(digest, shas)
					&& expireDate != null && expireDate.after(new Date());
			 
		} catch (Exception e) {
		}finally{
			try {
				ostream.close();
			} catch (IOException e) {
			}
		} 
		return isValid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	private void parseUser(String ltpaDominoSecret, String ltpaToken) {
		//--- Decode Domino secret so we can later verify validity of LTPA token.
		dominoSecret = Base64.getDecoder().decode(ltpaDominoSecret.getBytes());
		byte[] ltpa = Base64.getDecoder().decode(ltpaToken.getBytes());

		ByteArrayInputStream stream = new ByteArrayInputStream(ltpa);

		// The fixed fields take 4+8+8+20 = 40 bytes, so a 60-byte decoded token leaves 20 bytes
		// for the user name.
		int usernameLength = ltpa.length - 40; // 4 = Header, 8 = creation,
												// 8=expires, 20=sha key
		header = new byte[4];
		creation = new byte[8];
		expires = new byte[8];
		username = new byte[usernameLength];
		shas = new byte[20];

		stream.read(header, 0, 4);
		// Verify the ltpa token has the correct header
		if (header[0] != 0 || header[1] != 1 || header[2] != 2 || header[3] != 3) {
			throw new IllegalArgumentException("Invalid ltpaToken format");
		}

		stream.read(creation, 0, 8);
		stream.read(expires, 0, 8);
		stream.read(username, 0, usernameLength);
		stream.read(shas, 0, 20);
		char[] pset = new char[usernameLength];
		int len = 0;
		InputStreamReader isr = null;
	
		try {
			isr = new InputStreamReader(
	                new ByteArrayInputStream(username), CHARSET);

			// Multibyte UTF-8 yields fewer characters than bytes, so len, not the array size,
			// trims the name.
			len = isr.read(pset);
		} catch (Exception e) {
		}finally{
			try {
				isr.close();
			} catch (IOException e) {
			}
		}
		userName = new String(pset, 0, Math.max(len, 0));
		// The 8 bytes are hex digits of seconds, so "00000010" gives 16 seconds, which is 16000 ms
		// after the epoch.
		createDate = new Date(
	                Long.parseLong(new String(creation), 16) * 1000);
		expireDate = new Date(
                Long.parseLong(new String(expires), 16) * 1000);
	}
}
