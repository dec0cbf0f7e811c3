/*
 * Holds an X.509 public key as an algorithm identifier plus raw key bits and converts between them
 * and the DER SubjectPublicKeyInfo encoding. decode parses an encoding, lets a subclass read its
 * fields through parseKeyBits, and then rebuilds the cached encoding. encode builds that encoding
 * lazily, once, and returns copies of it.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * A public key in X.509 form: SEQUENCE { AlgorithmIdentifier, BIT STRING key }. Subclasses set
 * {@link #algid} and {@link #key}, and read {@link #key} in parseKeyBits.
 */
public class X509Key implements PublicKey {
    private static final long serialVersionUID = 2817434620212954125L;

    protected AlgorithmId algid;
    protected byte[] key;
    protected byte[] encodedKey;

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            return encode();
        } catch (InvalidKeyException ex) {
            // A failed encoding shows as null, as the Key interface allows; encode() carries the
            // reason.
            return null;
        }
    }

    /**
     * Builds (once) and returns the X.509 SubjectPublicKeyInfo encoding.
     */
    public synchronized byte[] encode() throws InvalidKeyException {
        if (encodedKey == null) {
            try {
                DerOutputStream body = new DerOutputStream();
                algid.encode(body);
                body.putBitString(key);
                encodedKey = new DerValue((byte) 0x30, body.toByteArray()).toByteArray();
            } catch (IOException ex) {
                throw new InvalidKeyException("cannot encode key: " + ex.getMessage());
            }
        }
        // Returning copies keeps callers from changing the cached encoding.
        return encodedKey.clone();
    }

    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue seq = new DerValue(encoded);
            if (seq.tag != 0x30) {
                throw new InvalidKeyException("X.509 key is not a SEQUENCE");
            }
            DerInputStream in = seq.data;
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getBitString();
            // Trailing bytes after the BIT STRING are refused. This InvalidKeyException is not an
            // IOException, so it passes the catch below unchanged.
            if (in.available() != 0) {
                throw new InvalidKeyException("extra data in X.509 key");
            }
        } catch (IOException ex) {
            throw new InvalidKeyException("invalid X.509 key: " + ex.getMessage());
        }
        parseKeyBits();
        // The cache is rebuilt from the parsed fields only after parseKeyBits has had the chance
        // to reject them.
        encodedKey = null;
        encode();
    }

    /**
     * Reads the algorithm's own key fields from {@link #key}.
     */
    protected void parseKeyBits() throws InvalidKeyException {
    }
}
