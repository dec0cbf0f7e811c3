/*
 * Encrypts the file named on the command line under a password and writes the result to a sibling
 * file. A password-based key and a fresh random salt set up an RC2-CBC PBE cipher, and the
 * plaintext is streamed through a CipherOutputStream placed after the salt.
 */
package com.fensalor.security.provider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FileEncrypt {
    public static void main(String[] args) throws Exception {
	if (args.length != 2) {
	    System.err.println("Usage: java FileEncrypt < file> <password>");
	    System.exit(1);
	}

	String filename = args[0];
	String password = args[1];
	FileInputStream fin = new FileInputStream(filename);
	// The output name is the input name plus ".enc", so notes.txt becomes notes.txt.enc.
	FileOutputStream fout = new FileOutputStream(filename + ".enc");
	CipherOutputStream cout = null;

	try {
	    Provider.install();
	    SecureRandom random = new SecureRandom();
	    PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
	    SecretKeyFactory keyFact = SecretKeyFactory.getInstance("PBE", Provider.NAME);
	    SecretKey key = keyFact.generateSecret(keySpec);
	    byte[] salt = new byte[8];
	    random.nextBytes(salt);
	    PBEParameterSpec params = new PBEParameterSpec(salt, 3);
	    // The salt is written before the cipher stream wraps fout, so the first 8 bytes of the
	    // output are plain salt. Decrypting needs those bytes and the iteration count 3.
	    fout.write(salt);
	    Cipher pbe = Cipher.getInstance("pbeWithSHAAnd128BitRC2-CBC");
	    pbe.init(Cipher.ENCRYPT_MODE, key, params);
	    cout = new CipherOutputStream(fout, pbe);
	    byte[] buf = new byte[1024];
	    int n;
	    while ((n = fin.read(buf)) != -1)
		cout.write(buf, 0, n);
	} finally {
	    // Closing cout finishes the cipher, which flushes the last padded block, and it also
	    // closes fout beneath it.
	    if (cout != null)
		cout.close();
	    if (fin != null)
		fin.close();
	}
    }
}
