/*
 * Converts between DESSecretKey objects and the DESKeySpec and SecretKeySpec forms. Keys and
 * SecretKeySpecs must be labelled exactly "DES", since the comparison is case-sensitive, and keys
 * must be in "RAW" format. The encoded bytes are passed through unchanged.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES key factory provided in FensalorCrypto Service Provider.
 */
public final class DESSecretKeyFactory extends SecretKeyFactorySpi {

  protected SecretKey engineGenerateSecret (KeySpec keySpec)
    throws InvalidKeySpecException
  {
    if (keySpec instanceof DESKeySpec)
      return new DESSecretKey (((DESKeySpec) keySpec).getKey ());
    if (keySpec instanceof SecretKeySpec) {
      // A SecretKeySpec for another algorithm is rejected; DESKeySpec has no name and is accepted
      // by type alone.
      if (!((SecretKeySpec) keySpec).getAlgorithm ().equals ("DES"))
        throw new InvalidKeySpecException ("not a DES key spec");
      return new DESSecretKey (((SecretKeySpec) keySpec).getEncoded ());
    }
    throw new InvalidKeySpecException ("not a DES key spec");
  }

  protected KeySpec engineGetKeySpec (SecretKey secretKey,
                                      Class keySpecClass)
    throws InvalidKeySpecException
  {
    if (!secretKey.getAlgorithm ().equals ("DES"))
      throw new InvalidKeySpecException ("not a DES key");
    if (!secretKey.getFormat ().equals ("RAW"))
      throw new InvalidKeySpecException ("unrecognized key format");
    // Classes are compared exactly, so subclasses of either spec class fall through to "key spec
    // not supported".
    if (keySpecClass == DESKeySpec.class) {
      try {
        return new DESKeySpec (secretKey.getEncoded ());
      } catch (InvalidKeyException e) {
        // DESKeySpec rejects fewer than 8 bytes, and this is reported as an invalid key spec.
        throw new InvalidKeySpecException ("invalid key");
      }
    }
    if (keySpecClass == SecretKeySpec.class)
      return new SecretKeySpec (secretKey.getEncoded (), secretKey.getAlgorithm ());
    throw new InvalidKeySpecException ("key spec not supported");
  }

  protected SecretKey engineTranslateKey (SecretKey secretKey)
    throws InvalidKeyException
  {
    if (!secretKey.getAlgorithm ().equals ("DES"))
      throw new InvalidKeyException ("not a DES key");
    if (!secretKey.getFormat ().equals ("RAW"))
      throw new InvalidKeyException ("unrecognized format");
    // After the checks, the bytes are wrapped in this provider's DESSecretKey.
    return new DESSecretKey (secretKey.getEncoded ());
  }
}
