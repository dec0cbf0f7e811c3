/*
 * Forwards every CipherSpi operation of a password-based cipher to an inner Cipher that a subclass
 * creates. The subclass constructor sets cipher and md. Its engineInit taking an
 * AlgorithmParameterSpec starts cipher, and both other engineInit forms either refuse or funnel
 * into it. All remaining methods pass straight through, so a call made before that init fails the
 * way the inner Cipher fails.
 */
package com.fensalor.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Base of the password-based ciphers: a subclass derives key (and IV) from the PBE key, salt and
 * iteration count with {@link #md} in its engineInit and sets up {@link #cipher}, which then
 * does the work. Mode and padding are fixed by the subclass.
 */
public abstract class PBECipher extends CipherSpi {
    protected Cipher cipher;
    protected MessageDigest md;

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("the mode of a PBE cipher is fixed");
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("the padding of a PBE cipher is fixed");
    }

    protected int engineGetBlockSize() {
        return cipher.getBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        // No parameters are reported, so a caller must keep its own salt and iteration count to
        // decrypt later.
        return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        // Without parameters there is no salt or iteration count to derive a key from, so this
        // form always refuses.
        throw new InvalidKeyException("PBE parameters (salt, iteration count) are required");
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("PBE parameters are required");
        }
        try {
            // Converts the parameters to a PBEParameterSpec and hands off to the spec form of
            // engineInit, which the subclass implements. Parameters of any other kind are refused.
            engineInit(opmode, key, params.getParameterSpec(PBEParameterSpec.class), random);
        } catch (InvalidParameterSpecException ex) {
            throw new InvalidAlgorithmParameterException("not PBE parameters");
        }
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The inner cipher may return null while it buffers an incomplete block, and that null is
        // passed on as it is.
        return cipher.update(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset) throws ShortBufferException {
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        // Cipher.doFinal() hands the spi a null input
        return (input == null) ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // A null input means there is no new data, so only the bytes the inner cipher has buffered
        // are finished into output.
        if (input == null) {
            return cipher.doFinal(output, outputOffset);
        }
        return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
}
