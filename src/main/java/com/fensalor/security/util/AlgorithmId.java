/*
 * Maps algorithm names to object identifiers and back, and reads and writes the X.509
 * AlgorithmIdentifier SEQUENCE through DerInputStream and DerOutputStream. get turns a name into
 * an instance, parse reads one from a DerValue, encode writes the OID followed by a NULL
 * parameter, and getName turns the OID back into a short name. Equality and hashing depend only on
 * the OID, so two instances parsed with different parameters compare equal.
 */
package com.fensalor.security.util;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

/**
 * An X.509 AlgorithmIdentifier. It is written with NULL parameters, as the RSA and digest
 * algorithms use it.
 */
public class AlgorithmId implements Serializable {
    private static final long serialVersionUID = -1934183429315648591L;

    /** The X.500 RSA algorithm, 2.5.8.1.1. */
    public static final ObjectIdentifier RSA_oid = oid("2.5.8.1.1");
    /** PKCS #1 rsaEncryption, 1.2.840.113549.1.1.1. */
    public static final ObjectIdentifier RSAEncryption_oid = oid("1.2.840.113549.1.1.1");

    /**
     * Digest identifiers, used by get and getName; unlike the RSA ones they are package-private.
     */
    static final ObjectIdentifier MD2_oid = oid("1.2.840.113549.2.2");
    static final ObjectIdentifier MD5_oid = oid("1.2.840.113549.2.5");
    static final ObjectIdentifier SHA_oid = oid("1.3.14.3.2.26");

    private final ObjectIdentifier algid;

    public AlgorithmId(ObjectIdentifier oid) {
        this.algid = oid;
    }

    /**
     * Turns a bad constant into ExceptionInInitializerError, so a malformed dotted string fails
     * class loading rather than leaving a null field.
     */
    private static ObjectIdentifier oid(String s) {
        try {
            return new ObjectIdentifier(s);
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * The identifier of a digest ("MD2", "MD5", "SHA", "SHA1", "SHA-1") or RSA algorithm.
     */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        // Matching ignores case: "sha-1" becomes "SHA-1" and maps to SHA_oid, and "rsa" maps to
        // RSAEncryption_oid, not RSA_oid.
        String n = name.toUpperCase();
        if (n.equals("MD2")) {
            return new AlgorithmId(MD2_oid);
        } else if (n.equals("MD5")) {
            return new AlgorithmId(MD5_oid);
        } else if (n.equals("SHA") || n.equals("SHA1") || n.equals("SHA-1")) {
            return new AlgorithmId(SHA_oid);
        } else if (n.equals("RSA")) {
            return new AlgorithmId(RSAEncryption_oid);
        }
        throw new NoSuchAlgorithmException("no object identifier known for " + name);
    }

    /**
     * Reads SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }; the parameters
     * are not kept.
     */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        DerInputStream in = new DerInputStream(value.getValue());
        ObjectIdentifier oid = in.getOID();
        // At most one parameter value is skipped; a second value after it is rejected below.
        if (in.available() > 0) {
            in.getDerValue();
        }
        if (in.available() != 0) {
            throw new IOException("extra data in AlgorithmIdentifier");
        }
        return new AlgorithmId(oid);
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream body = new DerOutputStream();
        body.putOID(algid);
        // The NULL is written every time, even for an OID that parse read without parameters.
        body.putNull();
        out.putValue(DerValue.tag_Sequence, body.toByteArray());
    }

    public ObjectIdentifier getOID() {
        return algid;
    }

    /**
     * The standard name of the algorithm, or the dotted identifier when it is not known here.
     */
    public String getName() {
        // Both RSA identifiers give "RSA", so get("RSA").getName() round-trips, while get never
        // returns RSA_oid.
        if (algid.equals(RSA_oid) || algid.equals(RSAEncryption_oid)) {
            return "RSA";
        } else if (algid.equals(MD2_oid)) {
            return "MD2";
        } else if (algid.equals(MD5_oid)) {
            return "MD5";
        } else if (algid.equals(SHA_oid)) {
            return "SHA";
        }
        return algid.toString();
    }

    public boolean equals(Object obj) {
        return (obj instanceof AlgorithmId) && algid.equals(((AlgorithmId) obj).algid);
    }

    public int hashCode() {
        return algid.hashCode();
    }

    public String toString() {
        return getName();
    }
}
