/*
 * Decrypts a token with triple DES and reads the user name and the expiry from its plaintext. The
 * token key comes from hashing the secret with SHA to a 24-byte key. That key decrypts the Base64
 * encrypted key taken from the properties. The plaintext is split on "%": the first part is
 * realm/user, the second is the expiry in milliseconds and the third is kept in shas. Any failure
 * is printed, and the fields stay null, so isValid then returns false.
 */
package com.fensalor.security;

import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class LdapLTPAWLUser {
	
	
	private String userName;
	private String simpleName;
	private String realm;
	private Date expireDate;

	private String shas = null;
	private String userField = null;
	private Boolean isValid = null;
	
	public LdapLTPAWLUser(String ltpaDominoSecret, String ltpaToken,Properties ltpaKeyProperties,String userField) {
		this.userField = userField;
		String ltpa3DESKey = (String) ltpaKeyProperties
		.get("com.ibm.websphere.ltpa.3DESKey");
		// The encrypted key is read from the properties under a fixed name.
		parseUser(ltpaDominoSecret,ltpa3DESKey,ltpaToken);
	}
	
	public String getSimpleUserName() {
		if (simpleName != null) {
			return simpleName;
		}
		simpleName = getUserName();
		 // The configured userField is tried first, with CN as the fallback.
		 int s = simpleName.indexOf(userField + "=");
		 // With userField "uid" the offset is 4, so "uid=jdoe,ou=x" yields "jdoe".
		 int offset = userField.length() + "=".length();
		 if(s == -1){
			 s = simpleName.indexOf("CN=");
			 offset = 3;
		 }
		if (s != -1) {
			int es = simpleName.indexOf(",", s);
			if (es != -1) {
				simpleName = simpleName.substring(s + offset, es);
			}
		}
		return simpleName;
	}

	public boolean isValid() {
		return getUserName()!=null && expireDate != null
				&& expireDate.after(new Date());
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	private void parseUser(String ltpaDominoSecret,String ltpa3DESKey,String ltpaToken) {

		try {
			byte[] secretKey = getSecretKey(ltpa3DESKey, ltpaDominoSecret);
			String ltpaPlaintext = new String(decryptLtpaToken(ltpaToken, secretKey));
			parseTokenData(ltpaPlaintext);
	} catch (Exception e) {
		System.out.println("Caught inner: "+e);
	}
	}

	/**
	 * Get the Secret key based on ...
	 *
	 * - the Encrypted 3DES key, Base64 encoded
	 * - the password used to encode/decode the 3DES
	 *
	 */
	private static byte[] getSecretKey(String ltpa3DESKey, String password)
			throws Exception {
		// Calc a hash based on the password
		MessageDigest md = null;
		md = MessageDigest.getInstance("SHA");
		md.update(password.getBytes());

		// The SHA digest is 20 bytes long and triple DES needs 24, so the last 4 bytes are zeros.
		byte[] hash3DES = new byte[24];
		System.arraycopy(md.digest(), 0, hash3DES, 0, 20);
		Arrays.fill(hash3DES, 20, 24, (byte) 0);

		byte[] decode3DES = Base64.getDecoder().decode(ltpa3DESKey.getBytes());

		// The key derived from the password decrypts the stored key, and the decrypted key then
		// decrypts tokens.
		return decrypt(decode3DES, hash3DES);
	}


	public static byte[] decryptLtpaToken(String encryptedLtpaToken, byte[] key)
			throws Exception {
		byte[] ltpaByteArray = Base64.getDecoder().decode(encryptedLtpaToken.getBytes());
		return decrypt(ltpaByteArray, key);
	}

	public static byte[] decrypt(byte[] ciphertext, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		// The key must hold at least 24 bytes, and DESedeKeySpec uses the first 24.
		KeySpec keySpec = new DESedeKeySpec(key);
		Key secretKey = SecretKeyFactory.getInstance("TripleDES")
				.generateSecret(keySpec);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return cipher.doFinal(ciphertext);
	}

	
	private void parseTokenData (String text) {
		try {
			// "r/jdoe%86400000%sig" gives realm "r", user "jdoe" and an expiry one day after the
			// epoch. Any text after a second "/" in the first part is dropped.
			String[] datas = text.split("%");
			realm = datas[0].split("/")[0];
			userName = datas[0].split("/")[1];
			expireDate = new Date (Long.parseLong (datas[1]));
			shas = datas[2];
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
	}

}
