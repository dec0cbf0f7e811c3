/*
 * RSA signatures over a message digest: engineUpdate feeds the data into md, and signing or
 * verifying wraps the digest, preceded by the encoded identifier mdAid, in a DER SEQUENCE. To
 * sign, that encoding goes through the RSA cipher in encrypt mode with the private key. To verify,
 * the signature is decrypted with the public key and compared byte for byte with a freshly built
 * encoding. Subclasses pick the digest by passing its name to the constructor, and one of the init
 * methods must run before update, sign or verify.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An abstract Signature implementation to sign data with RSA.
 * It is a super class to create different message digest version
 * of RSA signatures.
 */
public abstract class AnyMDwithRSASignature extends SignatureSpi {

  protected MessageDigest md;
  protected AlgorithmId mdAid;
  private Cipher rsa;

  protected AnyMDwithRSASignature (String mdAlgName)
    throws NoSuchAlgorithmException
  {
    // One name selects both the digest engine and its encoded identifier, so the two always match.
    md = MessageDigest.getInstance (mdAlgName);
    mdAid = AlgorithmId.get (mdAlgName);
    try {
      rsa = Cipher.getInstance ("RSA");
    } catch (NoSuchAlgorithmException e) {
      throw e;
    } catch (NoSuchPaddingException e) {
      // Padding errors are rethrown as NoSuchAlgorithmException, so callers handle a single
      // checked exception type.
      throw new NoSuchAlgorithmException (e.getMessage ());
    }
  }

  /**
   * Parameters are not supported: settings are ignored and reads return null.
   */
  protected void engineSetParameter (String param, Object value)
    throws InvalidParameterException
  {
  }

  protected Object engineGetParameter (String param)
    throws InvalidParameterException
  {
    return null;
  }

  protected void engineSetParameter (AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException
  {
  }

  protected void engineInitSign (PrivateKey key) throws InvalidKeyException {
    rsa.init (Cipher.ENCRYPT_MODE, key);
    // Resetting drops any bytes fed before this init, so the digest covers only data supplied
    // afterwards.
    md.reset ();
  }

  protected void engineInitVerify (PublicKey key) throws InvalidKeyException {
    rsa.init (Cipher.DECRYPT_MODE, key);
    md.reset ();
  }

  protected byte[] engineSign () throws SignatureException {
    try {
      byte[] binfo = makeDigestInfo ();
      return rsa.doFinal (binfo);
    } catch (IOException e) {
      throw new SignatureException ("error encoding signature");
    } catch (Exception e) {
      // Encoding errors become SignatureException, but any other failure, such as one from the
      // cipher, surfaces as InternalError.
      throw new InternalError (e.getMessage());
    }
  }

  protected boolean engineVerify (byte[] sig) throws SignatureException {
    try {
      byte[] sigInfo = rsa.doFinal (sig);
      byte[] bInfo   = makeDigestInfo();
      // Any difference in content or length returns false rather than throwing.
      return Arrays.equals (sigInfo, bInfo);
    } catch (IOException e) {
      throw new SignatureException ("error encoding signature");
    } catch (IllegalBlockSizeException e) {
      throw new SignatureException ("error decrypting signature");
    } catch (BadPaddingException e) {
      throw new SignatureException ("error decrypting signature");
    }
  }

  private byte[] makeDigestInfo () throws IOException {
    DerOutputStream out = new DerOutputStream ();
    mdAid.encode (out);
    // md.digest() also resets the digest, so each sign or verify uses up the data supplied since
    // the previous one.
    out.putOctetString (md.digest ());
    // 48 (0x30) is the DER SEQUENCE tag
    DerValue result = new DerValue ((byte) 48,
                                    out.toByteArray ());
    return result.toByteArray ();
  }

  protected void engineUpdate (byte b) {
    md.update (b);
  }

  protected void engineUpdate (byte[] b, int off, int len) {
    md.update (b, off, len);
  }
}
