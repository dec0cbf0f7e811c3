/*
 * Registers this server's cipher, key factory, key generator, MAC, signature and parameter
 * implementations with the JCA under one provider name, and adds itself to the JVM's provider list
 * on demand. Each "Type.Algorithm" entry maps to an implementation class name. Each "Alg.Alias"
 * entry maps another name to one of those algorithms, so a JCA lookup by either name reaches the
 * same class.
 */
package com.fensalor.security.provider;

import java.security.Security;

/**
 * The server's crypto provider. It is added after the JDK's own providers, so it serves only
 * the algorithms they lack (IDEA, the PKCS #12 PBE names, ...) unless asked for by name.
 */
public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = -2614385732187539237L;

    /**
     * install() looks the provider up by this name, so it must stay equal to the name passed to
     * super.
     */
    public static final String NAME = "FensalorCrypto";

    public Provider() {
        super(NAME, "1.0", "Fensalor crypto provider (DES, DESede, IDEA, RSA, PBE, HMAC)");

        // The class names come from class literals, so renaming or moving an implementation keeps
        // these entries in step.
        put("Cipher.DES", DES.class.getName());
        put("Cipher.DESede", DESede.class.getName());
        // An alias entry points at an algorithm name, not a class; a request for "TripleDES"
        // resolves to the DESede entry above.
        put("Alg.Alias.Cipher.TripleDES", "DESede");
        put("Cipher.IDEA", IDEA.class.getName());
        put("Cipher.RSA", RSA.class.getName());
        put("Cipher.RawRSA", RawRSA.class.getName());

        put("Cipher.PBEWithMD5AndDES", PBEwithMD5andDES_CBC.class.getName());
        // Each PBE cipher can be reached both under its JCE-style name and under the PKCS name
        // given in its alias.
        put("Alg.Alias.Cipher.pbeWithMD5AndDES-CBC", "PBEWithMD5AndDES");
        put("Cipher.PBEWithSHA1AndDESede", PBEwithSHAand3_KeyTripleDES_CBC.class.getName());
        put("Alg.Alias.Cipher.pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHA1AndDESede");
        put("Cipher.PBEWithSHA1AndRC4_128", PBEwithSHAand128BitRC4.class.getName());
        put("Alg.Alias.Cipher.pbeWithSHAAnd128BitRC4", "PBEWithSHA1AndRC4_128");
        put("Cipher.PBEWithSHA1AndRC2_128", PBEwithSHAand128BitRC2_CBC.class.getName());
        put("Alg.Alias.Cipher.pbeWithSHAAnd128BitRC2-CBC", "PBEWithSHA1AndRC2_128");

        put("SecretKeyFactory.DES", DESSecretKeyFactory.class.getName());
        put("SecretKeyFactory.PBE", PBESecretKeyFactory.class.getName());
        put("SecretKeyFactory.IDEA", IDEASecretKeyFactory.class.getName());
        put("SecretKeyFactory.Blowfish", BlowfishSecretKeyFactory.class.getName());
        put("SecretKeyFactory.CAST5", CAST5SecretKeyFactory.class.getName());
        put("SecretKeyFactory.CAST6", CAST6SecretKeyFactory.class.getName());
        put("SecretKeyFactory.Square", SquareSecretKeyFactory.class.getName());

        put("KeyGenerator.IDEA", IDEAKeyGenerator.class.getName());
        put("KeyGenerator.Blowfish", BlowfishKeyGenerator.class.getName());
        put("KeyGenerator.CAST5", CAST5KeyGenerator.class.getName());
        put("KeyGenerator.CAST6", CAST6KeyGenerator.class.getName());
        put("KeyGenerator.Square", SquareKeyGenerator.class.getName());

        put("Mac.HmacMD2", HMAC_MD2.class.getName());
        put("Mac.HmacMD5", HMAC_MD5.class.getName());
        put("Mac.HmacSHA1", HMAC_SHA1.class.getName());

        put("Signature.MD2withRSA", MD2withRSA.class.getName());
        put("Signature.MD5withRSA", MD5withRSA.class.getName());
        put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
        put("Signature.RawRSA", RawRSASignature.class.getName());
        put("Signature.RawDSA", RawDSASignature.class.getName());
        put("Alg.Alias.Signature.NONEwithDSA", "RawDSA");

        put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
        put("KeyFactory.RSA", RSAKeyFactory.class.getName());
        put("AlgorithmParameters.PBE", PBEParameters.class.getName());
    }

    /**
     * Adds the provider to the JVM's list once; later calls do nothing.
     */
    public static synchronized void install() {
        // Checking and adding under the class lock keeps two concurrent first calls from adding
        // two instances. A provider already registered under NAME, from any source, is left in
        // place.
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new Provider());
        }
    }
}
