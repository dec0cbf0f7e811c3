/*
 * Configures RawKeyGenerator with the name "IDEA" and size 128.
 */
package com.fensalor.security.provider;

/**
 * IDEA key generator
 */
public final class IDEAKeyGenerator extends RawKeyGenerator {
    public IDEAKeyGenerator() {
        super("IDEA", 128);
    }
}
