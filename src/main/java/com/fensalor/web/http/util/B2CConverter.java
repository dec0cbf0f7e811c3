package com.fensalor.web.http.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Byte to char conversion: charset lookup by name (cached) and decoding of a ByteChunk into a
 * CharChunk. Malformed input is replaced, not rejected.
 */
public final class B2CConverter {

    private static final ConcurrentHashMap<String, Charset> charsets = new ConcurrentHashMap<String, Charset>();

    private B2CConverter() {
    }

    /**
     * Returns the charset for a name, ignoring case.
     *
     * @exception UnsupportedEncodingException if the name is unknown or illegal
     */
    public static Charset getCharset(String enc) throws UnsupportedEncodingException {
        if (enc == null) {
            throw new UnsupportedEncodingException("null");
        }
        // Names differing only in case share one cache entry. Unknown names are not cached, so
        // each lookup of one calls forName again.
        String key = enc.toLowerCase(Locale.ENGLISH);
        Charset cs = charsets.get(key);
        if (cs == null) {
            try {
                cs = Charset.forName(enc);
            } catch (RuntimeException ex) {
                throw new UnsupportedEncodingException(enc);
            }
            // Two threads may both look up the same name. The first charset stored stays.
            charsets.putIfAbsent(key, cs);
        }
        return cs;
    }

    /**
     * Decodes the bytes of bc and appends the chars to cc.
     */
    public static void convert(ByteChunk bc, CharChunk cc, Charset cs) throws IOException {
        int len = bc.getLength();
        if (len == 0) {
            cc.append("");
            return;
        }
        CharsetDecoder decoder = cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.wrap(bc.getBytes(), bc.getStart(), len);
        // Sized by maxCharsPerByte, with one char to spare, so one decode call fits all output.
        // For UTF-8 (1.0), 10 bytes give room for 11 chars.
        CharBuffer out = CharBuffer.allocate((int) (len * (double) decoder.maxCharsPerByte()) + 1);
        CoderResult cr = decoder.decode(in, out, true);
        // With REPLACE set, malformed input does not stop decoding. An overflow would still be
        // thrown here.
        if (!cr.isUnderflow()) {
            cr.throwException();
        }
        // Writes out any chars the decoder still holds at the end of input.
        decoder.flush(out);
        out.flip();
        cc.append(out.array(), out.arrayOffset(), out.remaining());
    }
}
