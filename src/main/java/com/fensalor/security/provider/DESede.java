/*
 * Triple DES on 8-byte blocks, plugged into BlockCipher through init, encrypt and decrypt. init
 * builds an encryption and a decryption schedule from the key bytes at offsets 0, 8 and 16.
 * encrypt applies encKey1, decKey2 and encKey3 in turn, and decrypt undoes them in reverse with
 * decKey3, encKey2 and decKey1.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public final class DESede extends BlockCipher {

  private int[] encKey1 = new int[32];
  private int[] decKey1 = new int[32];
  private int[] encKey2 = new int[32];
  private int[] decKey2 = new int[32];
  private int[] encKey3 = new int[32];
  private int[] decKey3 = new int[32];

  public DESede () {
    super (8);
  }

  protected int engineGetKeySize (Key key) throws InvalidKeyException {
    byte[] keyBytes = key.getEncoded ();
    // Only 24-byte keys are accepted here, and they report 112.
    if (keyBytes.length != 24)
      throw new InvalidKeyException ();
    return 112;
  }

  protected void init (Key key, AlgorithmParameterSpec params)
  throws InvalidKeyException {
    // The name must be exactly "DESede".
    if (!key.getAlgorithm ().equals ("DESede"))
      throw new InvalidKeyException ("not a DESede key");
    byte[] keyBytes = key.getEncoded ();
    DES.initKey (keyBytes, 0,  encKey1, true);
    DES.initKey (keyBytes, 0,  decKey1, false);
    DES.initKey (keyBytes, 8,  encKey2, true);
    DES.initKey (keyBytes, 8,  decKey2, false);
    DES.initKey (keyBytes, 16, encKey3, true);
    DES.initKey (keyBytes, 16, decKey3, false);
  }

  protected void encrypt (byte[] block, int offset,
                          byte[] output, int outputOffset) {
    DES.des (block, offset, output, outputOffset, encKey1);
    // The later passes work in place on output, so block is read only once and may be the same
    // array as output.
    DES.des (output, outputOffset, output, outputOffset, decKey2);
    DES.des (output, outputOffset, output, outputOffset, encKey3);
  }

  protected void decrypt (byte[] block, int offset,
                          byte[] output, int outputOffset) {
    DES.des (block, offset, output, outputOffset, decKey3);
    DES.des (output, outputOffset, output, outputOffset, encKey2);
    DES.des (output, outputOffset, output, outputOffset, decKey1);
  }
}
