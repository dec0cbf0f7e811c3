/*
 * Holds a PKCS #8 private key as an algorithm identifier plus raw key bytes and converts between
 * that pair and its DER encoding. decode parses an encoding into algid and key, lets a subclass
 * read its own fields through parseKeyBits, and then rebuilds the cached encoding with encode.
 * encode builds the encoding lazily from algid and key and hands out copies.
 */
package com.fensalor.security.pkcs;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * A private key in PKCS #8 form: SEQUENCE { version 0, AlgorithmIdentifier, OCTET STRING key }.
 * Subclasses set {@link #algid} and {@link #key}, and read {@link #key} in parseKeyBits.
 */
public class PKCS8Key implements PrivateKey {
    private static final long serialVersionUID = -3836890099307167124L;

    protected AlgorithmId algid;
    protected byte[] key;
    protected byte[] encodedKey;

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            // A failed encoding shows as null here, as the Key interface allows; encode() carries
            // the reason.
            return encode();
        } catch (InvalidKeyException ex) {
            return null;
        }
    }

    /**
     * Builds (once) and returns the PKCS #8 encoding.
     */
    public synchronized byte[] encode() throws InvalidKeyException {
        if (encodedKey == null) {
            try {
                DerOutputStream body = new DerOutputStream();
                body.putInteger(new BigInt(0));
                algid.encode(body);
                body.putOctetString(key);
                encodedKey = new DerValue((byte) 0x30, body.toByteArray()).toByteArray();
            } catch (IOException ex) {
                throw new InvalidKeyException("cannot encode key: " + ex.getMessage());
            }
        }
        // A copy is returned so that no caller can alter the cached encoding.
        return encodedKey.clone();
    }

    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue seq = new DerValue(encoded);
            if (seq.tag != 0x30) {
                throw new InvalidKeyException("PKCS #8 key is not a SEQUENCE");
            }
            DerInputStream in = seq.data;
            if (in.getInteger().toInt() != 0) {
                throw new InvalidKeyException("unsupported PKCS #8 version");
            }
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getOctetString();
            // attributes [0] may follow; they are not kept
        } catch (IOException ex) {
            throw new InvalidKeyException("invalid PKCS #8 key: " + ex.getMessage());
        } catch (ArithmeticException ex) {
            throw new InvalidKeyException("unsupported PKCS #8 version");
        }
        parseKeyBits();
        // The cache is cleared and rebuilt from the parsed algid and key, so the stored encoding
        // is the re-encoded form without any attributes the input carried. parseKeyBits runs
        // first, so a subclass that rejects its key bits stops decode before anything is
        // re-encoded.
        encodedKey = null;
        encode();
    }

    /**
     * Reads the algorithm's own key fields from {@link #key}.
     */
    protected void parseKeyBits() throws InvalidKeyException {
    }
}
