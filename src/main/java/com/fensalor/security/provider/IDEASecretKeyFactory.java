package com.fensalor.security.provider;

/**
 * IDEA secret key factory
 */
public final class IDEASecretKeyFactory extends RawSecretKeyFactory {
    public IDEASecretKeyFactory() {
        // Keys carry the name "IDEA", which IDEA.init checks on every key.
        super("IDEA");
    }
}
