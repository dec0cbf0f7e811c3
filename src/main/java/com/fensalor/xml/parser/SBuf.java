/*
 * Collects characters into one char array that grows on demand, and clear() lets the same storage
 * be reused for the next value. Every append first calls ensureCapacity with the length it needs,
 * then copies and advances count. Only the first count characters are content, and getChars and
 * toString read just that prefix.
 */
package com.fensalor.xml.parser;

/**
 * A growable character buffer for the parser, like StringBuilder but reusable through clear().
 * Not thread safe.
 */
public class SBuf {
    private char[] value;
    private int count;

    public SBuf() {
        this(64);
    }

    public SBuf(int capacity) {
        // A capacity of zero or less falls back to 16 characters.
        value = new char[capacity > 0 ? capacity : 16];
    }

    private void ensureCapacity(int min) {
        if (min > value.length) {
            // Growth doubles the array and adds two, or jumps straight to min if that is larger: a
            // 64-char buffer that needs 65 grows to 130, and one that needs 200 grows to 200.
            int size = value.length * 2 + 2;
            if (size < min)
                size = min;
            char[] copy = new char[size];
            System.arraycopy(value, 0, copy, 0, count);
            value = copy;
        }
    }

    public SBuf append(char c) {
        ensureCapacity(count + 1);
        value[count++] = c;
        return this;
    }

    public SBuf append(String str) {
        // A null string is appended as the text null, as StringBuilder does.
        if (str == null)
            str = "null";
        return append(str, 0, str.length());
    }

    /**
     * Appends the characters of str from start (inclusive) to end (exclusive).
     */
    public SBuf append(String str, int start, int end) {
        if (start < 0 || start > end || end > str.length())
            throw new StringIndexOutOfBoundsException("start " + start + ", end " + end);
        int len = end - start;
        ensureCapacity(count + len);
        str.getChars(start, end, value, count);
        count += len;
        return this;
    }

    public SBuf append(char[] str, int offset, int len) {
        ensureCapacity(count + len);
        System.arraycopy(str, offset, value, count, len);
        count += len;
        return this;
    }

    /**
     * Empties the buffer, keeping its storage.
     */
    public void clear() {
        count = 0;
    }

    public int length() {
        return count;
    }

    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        if (srcBegin < 0 || srcBegin > srcEnd || srcEnd > count)
            throw new StringIndexOutOfBoundsException("begin " + srcBegin + ", end " + srcEnd);
        System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }

    public String toString() {
        return new String(value, 0, count);
    }
}
