package com.fensalor.web.jsp.util;

/**
 * A growable character buffer like StringBuilder whose array is open to readers: getValue()
 * returns the backing array, valid up to length(). delete and deleteCharAt shift the characters
 * within that same array, so an array obtained before stays current.
 */
public class CharBuffer {
    private char[] value;
    private int length;

    public CharBuffer() {
        // 256 characters to start; grows by doubling.
        value = new char[256];
    }

    private void ensureCapacity(int min) {
        if (min > value.length) {
            // Doubles, or grows to exactly min: with 256 held and 600 appended, the array becomes
            // 856.
            char[] v = new char[Math.max(min, value.length * 2)];
            System.arraycopy(value, 0, v, 0, length);
            value = v;
        }
    }

    public CharBuffer append(String s) {
        int len = s.length();
        ensureCapacity(length + len);
        s.getChars(0, len, value, length);
        length += len;
        return this;
    }

    public CharBuffer append(char c) {
        ensureCapacity(length + 1);
        value[length++] = c;
        return this;
    }

    public CharBuffer append(char[] buf, int off, int len) {
        ensureCapacity(length + len);
        System.arraycopy(buf, off, value, length, len);
        length += len;
        return this;
    }

    public char charAt(int index) {
        if (index < 0 || index >= length)
            throw new StringIndexOutOfBoundsException(index);
        return value[index];
    }

    public int length() {
        return length;
    }

    /**
     * Cuts the buffer to len characters, or pads it with '\0' up to len.
     */
    public void setLength(int len) {
        if (len < 0)
            throw new StringIndexOutOfBoundsException(len);
        // Growing may replace the array, so one taken earlier from getValue is then stale.
        ensureCapacity(len);
        // New positions are zeroed explicitly, since an earlier cut may have left old characters
        // there.
        for (int i = length; i < len; i++)
            value[i] = '\0';
        length = len;
    }

    /**
     * Removes the characters from start up to end (exclusive; cut to the length).
     */
    public CharBuffer delete(int start, int end) {
        // An end past the length is cut to the length, as StringBuilder does.
        if (end > length)
            end = length;
        // start == end is allowed and deletes nothing.
        if (start < 0 || start > end)
            throw new StringIndexOutOfBoundsException(start);
        // Shifts the tail left: with length 10, delete(2, 5) moves the 5 characters from index 5
        // to index 2 and leaves length 7.
        System.arraycopy(value, end, value, start, length - end);
        length -= end - start;
        return this;
    }

    public CharBuffer deleteCharAt(int index) {
        if (index < 0 || index >= length)
            throw new StringIndexOutOfBoundsException(index);
        return delete(index, index + 1);
    }

    /**
     * The backing array; only the first length() characters are content.
     */
    public char[] getValue() {
        // Appending past the capacity replaces the array, so a reference kept from here no longer
        // sees later content.
        return value;
    }

    public String getString(int begin) {
        // From begin to the end of the content.
        return getString(begin, length - begin);
    }

    public String getString(int begin, int len) {
        if (begin < 0 || len < 0 || begin + len > length)
            throw new StringIndexOutOfBoundsException(begin);
        return new String(value, begin, len);
    }

    @Override
    public String toString() {
        return new String(value, 0, length);
    }
}
