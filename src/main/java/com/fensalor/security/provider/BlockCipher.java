/*
 * Framework for block ciphers: subclasses supply the key setup and single-block encrypt and
 * decrypt, and this class handles buffering, mode of operation and padding. Input goes through
 * engineUpdate into buffer one block at a time, and each full block is handed to the current Mode,
 * which calls encrypt or decrypt and writes the output. engineDoFinal pads or unpads the last
 * block. The Mode and Padding inner classes share the outer buffer, bufferLen, state, IV and
 * blockSize. Mode and padding may be set first, but engineInit must run before any update.
 */
package com.fensalor.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public abstract class BlockCipher extends CipherSpi {

  protected int blockSize;           // block size
  protected byte[] IV = null;        // initialization value for cbc,cfb,ofb
  protected int state;               // 1 - encrypt; 2 - decrypt
  protected SecureRandom random;     // random number generator
  protected Mode mode;               // mode of the cipher
  protected Padding padding;         // padding type
  /**
   * Holds up to blockSize bytes; a full block stays here only while decrypting with PKCS5 padding,
   * so that doFinal can strip the padding from it.
   */
  private byte[] buffer;             // buffer some plain data to fill a block
  private int bufferLen;             // number of bytes in buffer

  protected BlockCipher () {
  }

  protected BlockCipher (int blockSize) {
    this.blockSize = blockSize;
  }

  /**
   * Unknown names raise NoSuchAlgorithmException; if no mode is ever set, engineInit falls back to
   * CBC.
   */
  protected void engineSetMode (String mode) throws NoSuchAlgorithmException {
    if ("CBC".equals (mode))
      this.mode = new CBCMode ();
    else if ("ECB".equals (mode))
      this.mode = new ECBMode ();
    else if ("CFB".equals (mode))
      this.mode = new CFBMode ();
    else if ("OFB".equals (mode))
      this.mode = new OFBMode ();
    else
      throw new NoSuchAlgorithmException (mode + " not supported");
  }

  protected void engineSetPadding (String padding)
  throws NoSuchPaddingException {
    // "PKCS#5" is accepted as an alias; if no padding is ever set, engineInit uses PKCS5Padding.
    if ("PKCS5Padding".equals (padding) || "PKCS#5".equals (padding))
      this.padding = new PKCS5Padding ();
    else if ("NoPadding".equals (padding))
      this.padding = new NoPadding ();
    else if ("Zeroes".equals (padding))
      this.padding = new Zeroes ();
    else
      throw new NoSuchPaddingException (padding + " not supported");
  }

  protected int engineGetBlockSize () {
    return blockSize;
  }

  protected int engineGetOutputSize (int inputLen) {
    // Adds buffered bytes to the new input. When encrypting, the sum is rounded up to the next
    // block boundary, and a whole block is added if it is already aligned. With blockSize 8,
    // bufferLen 3 and inputLen 10 give 13, which becomes 16; a sum of 16 becomes 24.
    int retval = inputLen + bufferLen;
    if (state == Cipher.ENCRYPT_MODE) 
      retval += blockSize - (retval % blockSize);
    return retval;
  }

  protected int engineGetKeySize (Key key) throws InvalidKeyException {
    // Bits are taken from the encoded length, so a 16-byte key gives 128.
    return key.getEncoded ().length * 8;
  }

  protected byte[] engineGetIV () {
    // After an encrypt init without an IV, this returns the IV that mode.reset generated;
    // decryption then needs it.
    return IV;
  }

  protected AlgorithmParameters engineGetParameters () {
    return null;
  }

  protected void engineInit (int opmode, Key key, SecureRandom random)
  throws InvalidKeyException {
    try {
      // Any InvalidAlgorithmParameterException thrown by the subclass is discarded here.
      engineInit (opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {}
  }

  protected void engineInit (int opmode, Key key, AlgorithmParameterSpec params,
                             SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    // state and IV must be set before mode.reset, which reads both. random must be non-null when
    // encrypting in CBC, CFB or OFB without an IV.
    state = opmode;
    this.random = random;
    if (params instanceof IvParameterSpec)
      IV = ((IvParameterSpec) params).getIV ();
    else
      IV = null;
    init (key, params);
    // A fresh buffer drops any partial block left over from an earlier operation.
    buffer = new byte[blockSize];
    bufferLen = 0;
    if (padding == null)
      padding = new PKCS5Padding ();
    if (mode == null)
      mode = new CBCMode ();
    // For CBC, CFB and OFB this copies IV into the chaining state. It generates an IV when
    // encrypting without one and throws InvalidKeyException when decrypting without one.
    mode.reset ();
  }

  protected void engineInit (int opmode, Key key, AlgorithmParameters params,
                             SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException ("not supported");
  }

  protected byte[] engineUpdate (byte[] input, int inputOffset,
                                 int inputLen) {
    try {
      // engineGetOutputSize can exceed what is actually written, so the array is trimmed to the
      // returned count.
      byte[] output = new byte[engineGetOutputSize (inputLen)];
      int len = engineUpdate (input, inputOffset, inputLen, output, 0);
      if (output.length == len)
        return output;
      byte[] data = new byte[len];
      System.arraycopy (output, 0, data, 0, len);
      return data;
    } catch (ShortBufferException e) {}
    return null;
  }

  protected int engineUpdate (byte[] input, int inputOffset, int inputLen,
                              byte[] output, int outputOffset)
  throws ShortBufferException {
    int retval = 0;
    // Each pass tops up buffer to a full block and hands it to the mode; the first pass takes only
    // blockSize - bufferLen bytes. The condition keeps padding.extra() bytes in reserve, so with
    // PKCS5 decryption the last full block stays buffered. Example with blockSize 8, an empty
    // buffer and 16 bytes: encrypting processes both blocks, while decrypting processes one and
    // keeps eight.
    for (int len = blockSize - bufferLen; inputLen - len >= padding.extra ();
         len = blockSize) {
      System.arraycopy (input, inputOffset, buffer, bufferLen, len);
      mode.updateBlock (output, outputOffset);
      inputOffset += len;
      inputLen -= len;
      outputOffset += blockSize;
      retval += blockSize;
      bufferLen = 0;
    }
    // Leftover bytes, fewer than a block except in the held-back case, wait in buffer for later
    // calls.
    System.arraycopy (input, inputOffset, buffer, bufferLen, inputLen);
    bufferLen += inputLen;
    // Only whole processed blocks are counted; buffered bytes produce no output yet.
    return retval;
  }

  protected byte[] engineDoFinal (byte[] input, int inputOffset, int inputLen)
  throws IllegalBlockSizeException, BadPaddingException {
    try {
      byte[] output = new byte[engineGetOutputSize (inputLen)];
      int len = engineDoFinal (input, inputOffset, inputLen, output, 0);
      if (output.length == len)
        return output;
      byte[] data = new byte[len];
      System.arraycopy (output, 0, data, 0, len);
      return data;
    } catch (ShortBufferException e) {}
    return null;
  }

  protected int engineDoFinal (byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
    throws IllegalBlockSizeException, BadPaddingException, ShortBufferException
  {
    // Remaining input is processed first, so the final block goes right after those blocks, at
    // outputOffset + retval.
    int retval = engineUpdate (input, inputOffset, inputLen, output, outputOffset);
    if (state == Cipher.ENCRYPT_MODE) {
      // False means no final block is written: this happens with NoPadding, or with Zeroes on an
      // empty buffer.
      if (!padding.doPadding ()) {
        resetState ();
        return retval;
      }
      mode.doFinalBlock (output, outputOffset + retval);
      resetState ();
      return retval + blockSize;
    } else if (state == Cipher.DECRYPT_MODE) {
      if (bufferLen == 0) {
        resetState ();
        return retval;
      }
      // A partial block here means the ciphertext length was not a multiple of blockSize.
      if (bufferLen != blockSize)
        throw new IllegalBlockSizeException ("input length is not a multiple of block size");
      // The block is decrypted into a scratch array so that only the num unpadded bytes are copied
      // to output.
      byte[] tmp = new byte[blockSize];
      mode.doFinalBlock (tmp, 0);
      int num = padding.doUnPadding (tmp);
      System.arraycopy (tmp, 0, output, outputOffset + retval, num);
      resetState ();
      return retval + num;
    }
    // For any other state nothing is written.
    return 0;
  }

  private void resetState () {
    // Clears the buffer and restarts chaining from IV, so the next message can be processed
    // without calling init again.
    bufferLen = 0;
    try {
      mode.reset ();
    } catch (InvalidKeyException e) {}
  }

  //
  // methods supposed to implemented by subclasses
  //

  protected abstract void init (Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract void encrypt (byte[] block, int offset,
                                   byte[] output, int outputOffset);

  protected abstract void decrypt (byte[] block, int offset,
                                   byte[] output, int outputOffset);

  //
  // inner classes for padding
  //

  private abstract class Padding {
    /**
     * Number of input bytes engineUpdate must hold back instead of processing as full blocks.
     */
    int extra () { return 0; }
    abstract boolean doPadding () throws IllegalBlockSizeException;
    abstract int doUnPadding (byte[] input) throws BadPaddingException;
  }

  /**
   * PKCS5Padding: fills the rest of the block with bytes each holding
   * the number of pad bytes, which is read back when unpadding.
   */
  private class PKCS5Padding extends Padding {
    int extra () {
      // Decryption holds back at least one byte, so the last padded block reaches doUnPadding.
      return state == Cipher.DECRYPT_MODE ? 1 : 0;
    }
    boolean doPadding () {
      // bufferLen is below blockSize here, so len runs from 1 to blockSize. With blockSize 8, five
      // buffered bytes get three bytes of value 3, and an empty buffer gets eight bytes of 8.
      int len = blockSize - bufferLen;
      for (int i = 0; i < len; i++)
        buffer[bufferLen + i] = (byte) len;
      return true;
    }
    int doUnPadding (byte[] input) throws BadPaddingException {
      // The byte is read as signed, so values above 127 are negative and fail the bounds check.
      int num = input[input.length - 1];   // number of pad bytes
      if (num < 1 || num > blockSize)      // bounds-check
        throw new BadPaddingException ("invalid padding bytes detected");
      int diff = 0;
      // Each pad byte is compared, with the differences ORed together before one check. Example: a
      // block ending 03 03 03 with blockSize 8 gives num 3 and returns 5.
      for (int i = input.length - num; i < input.length; i++)
        diff |= input[i] ^ num;
      if (diff != 0)
        throw new BadPaddingException ("invalid padding bytes detected");
      return blockSize - num;
    }
  }

  /**
   * NoPadding: may not have remaining data in buffer to encrypt.
   */
  private class NoPadding extends Padding {
    boolean doPadding () throws IllegalBlockSizeException {
      // Leftover bytes cannot form a block without padding.
      if (bufferLen != 0)
        throw new IllegalBlockSizeException ("needs padding");
      // False tells engineDoFinal that no final block is needed.
      return false;
    }
    int doUnPadding (byte[] input) {
      // The whole decrypted block is kept.
      return blockSize;
    }
  }

  /**
   * Zeroes: pad with zeroes.
   */
  private class Zeroes extends Padding {
    boolean doPadding () throws IllegalBlockSizeException {
      // An empty buffer means the input ended on a block boundary, so no extra block is added.
      if (bufferLen == 0)
        return false;
      int len = blockSize - bufferLen;
      for (int i = 0; i < len; i++)
        buffer[bufferLen + i] = 0;
      return true;
    }
    int doUnPadding (byte[] block) {
      // Zeros are not stripped, so padded plaintext comes back with its trailing zeros.
      return blockSize;
    }
  }

  //
  // inner classes for mode of the block cipher
  //

  private abstract class Mode {
    /**
     * Called from engineInit and after each final block, to restart from IV.
     */
    abstract void reset () throws InvalidKeyException;
    abstract void updateBlock (byte[] output, int outputOffset);
    abstract void doFinalBlock (byte[] output, int outputOffset);
  }

  private class CBCMode extends Mode {
    /**
     * Previous ciphertext block, starting as IV.
     */
    private byte[] chainBlock;

    void reset () throws InvalidKeyException {
      if (IV == null) {
        if (state == Cipher.ENCRYPT_MODE) {
          IV = new byte[blockSize];
          random.nextBytes (IV);
        } else if (state == Cipher.DECRYPT_MODE) {
          throw new InvalidKeyException ("IV required");
        }
      }
      chainBlock = new byte[blockSize];
      System.arraycopy (IV, 0, chainBlock, 0, blockSize);
    }

    void updateBlock (byte[] output, int outputOffset) {
      if (state == Cipher.ENCRYPT_MODE) {
        for (int i = 0; i < blockSize; i++)
          buffer[i] ^= chainBlock[i];
        encrypt (buffer, 0, chainBlock, 0);
        System.arraycopy (chainBlock, 0, output, outputOffset, blockSize);
      } else if (state == Cipher.DECRYPT_MODE) {
        decrypt (buffer, 0, output, outputOffset);
        for (int i = 0; i < blockSize; i++)
          output[outputOffset + i] ^= chainBlock[i];
        // decrypt wrote only to output, so buffer still holds this ciphertext, which becomes the
        // next chaining value.
        System.arraycopy (buffer, 0, chainBlock, 0, blockSize);
      }
    }

    /**
     * Same steps as updateBlock without updating the chain, since resetState follows.
     */
    void doFinalBlock (byte[] output, int outputOffset) {
      if (state == Cipher.ENCRYPT_MODE) {
        for (int i = 0; i < blockSize; i++)
          buffer[i] ^= chainBlock[i];
        encrypt (buffer, 0, output, outputOffset);
      } else if (state == Cipher.DECRYPT_MODE) {
        decrypt (buffer, 0, output, outputOffset);
        for (int i = 0; i < blockSize; i++)
          output[outputOffset + i] ^= chainBlock[i];
      }
    }
  }

  private class ECBMode extends Mode {
    /**
     * ECB keeps no state between blocks.
     */
    void reset () {}
    void updateBlock (byte[] output, int outputOffset) {
      if (state == Cipher.ENCRYPT_MODE)
        encrypt (buffer, 0, output, outputOffset);
      else if (state == Cipher.DECRYPT_MODE)
        decrypt (buffer, 0, output, outputOffset);
    }
    void doFinalBlock (byte[] output, int outputOffset) {
      if (state == Cipher.ENCRYPT_MODE)
        encrypt (buffer, 0, output, outputOffset);
      else
        decrypt (buffer, 0, output, outputOffset);
    }
  }

  private class CFBMode extends Mode {
    private byte[] chainBlock;

    void reset () throws InvalidKeyException {
      if (IV == null) {
        if (state == Cipher.ENCRYPT_MODE) {
          IV = new byte[blockSize];
          random.nextBytes (IV);
        } else if (state == Cipher.DECRYPT_MODE) {
          throw new InvalidKeyException ("IV required");
        }
      }
      chainBlock = new byte[blockSize];
      System.arraycopy (IV, 0, chainBlock, 0, blockSize);
    }

    void updateBlock (byte[] output, int outputOffset) {
      if (state == Cipher.ENCRYPT_MODE) {
        // The keystream is the encryption of chainBlock in both directions. The chain then becomes
        // the ciphertext: output when encrypting, buffer when decrypting.
        encrypt (chainBlock, 0, output, outputOffset);
        for (int i = 0; i < blockSize; i++)
          output[outputOffset + i] ^= buffer[i];
        System.arraycopy (output, outputOffset, chainBlock, 0, blockSize);
      } else if (state == Cipher.DECRYPT_MODE) {
        encrypt (chainBlock, 0, output, outputOffset);
        for (int i = 0; i < blockSize; i++)
          output[outputOffset + i] ^= buffer[i];
        System.arraycopy (buffer, 0, chainBlock, 0, blockSize);
      }
    }

    void doFinalBlock (byte[] output, int outputOffset) {
      updateBlock (output, outputOffset);
    }
  }

  private class OFBMode extends Mode {
    private byte[] streamBuf;

    void reset () throws InvalidKeyException {
      if (IV == null) {
        if (state == Cipher.ENCRYPT_MODE) {
          IV = new byte[blockSize];
          random.nextBytes (IV);
        } else if (state == Cipher.DECRYPT_MODE) {
          throw new InvalidKeyException ("IV required");
        }
      }
      streamBuf = new byte[blockSize];
      System.arraycopy (IV, 0, streamBuf, 0, blockSize);
    }

    void updateBlock (byte[] output, int outputOffset) {
      // streamBuf is encrypted in place to get the next keystream block. It does not depend on the
      // data, so both directions are the same.
      encrypt (streamBuf, 0, streamBuf, 0);
      for (int i = 0; i < blockSize; i++)
        output[outputOffset++] = (byte) (buffer[i] ^ streamBuf[i]);
    }

    void doFinalBlock (byte[] output, int outputOffset) {
      updateBlock (output, outputOffset);
    }
  }
}
