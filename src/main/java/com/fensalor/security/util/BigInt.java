package com.fensalor.security.util;

import java.math.BigInteger;

/**
 * An integer as DER carries it. Built from a byte array, the bytes are an unsigned big-endian
 * magnitude.
 */
public final class BigInt {
    private final BigInteger value;

    public BigInt(int i) {
        value = BigInteger.valueOf(i);
    }

    public BigInt(byte[] magnitude) {
        // Signum 1 means the bytes are never read as negative: {0xff} is 255.
        value = new BigInteger(1, magnitude);
    }

    /**
     * Package use only: DerValue.getInteger passes a two's-complement value, which may be
     * negative.
     */
    BigInt(BigInteger value) {
        this.value = value;
    }

    /**
     * @throws ArithmeticException if the value does not fit an int
     */
    public int toInt() {
        return value.intValueExact();
    }

    public BigInteger toBigInteger() {
        return value;
    }

    /**
     * The minimal two's-complement bytes, as a DER INTEGER holds them.
     */
    byte[] toByteArray() {
        // For example, 255 gives {0x00, 0xff}; the leading zero keeps it positive.
        return value.toByteArray();
    }

    public boolean equals(Object obj) {
        return (obj instanceof BigInt) && value.equals(((BigInt) obj).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }
}
