/*
 * Encodes characters written through the Writer API into the shared OutByteBuf of an
 * HttpOutputStream, with an optional cap on encoded bytes. createWriter maps ISO-8859-1 aliases to
 * a one-byte-per-char writer, UTF-8 aliases to an inline UTF-8 encoder, and every other name to a
 * CharsetEncoder-based writer. Each write overload funnels into write(char[], int, int), which
 * checks that the stream is open and the range valid, then calls the subclass implWrite unless the
 * writer is finished. Once bytesWritten reaches maxLength the writer is finished and later writes
 * produce nothing until recycle; close runs implClose before closing the stream.
 */
package com.fensalor.web.http;

import com.fensalor.util.CharBufferManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;

public abstract class HttpWriter extends Writer {
    /**
     * Codes returned by getWriterType; createWriter has no GBK-specific writer, so "gbk" goes to
     * StreamWriter there.
     */
    public static final int ISO_8859_1_WRITER = 0;
    public static final int UTF_8_WRITER = 1;
    public static final int GBK_WRITER = 2;
    public static final int OTHER_WRITER = 3;
    
    /**
     * Size of the pooled char arrays in cmgr; write(String) borrows one only when the text fits.
     */
    static final int DEFAULT_CHAR_BUFFER_SIZE = 1024;

    public static HttpWriter createWriter(HttpOutputStream out) throws IOException {
        return createWriter(out, "ISO-8859-1");        
    }
    
    /**
     * Names are compared case-insensitively with fixed alias lists. A legal but unsupported
     * charset name makes the StreamWriter constructor throw UnsupportedEncodingException.
     */
    public static HttpWriter createWriter(HttpOutputStream out, String encoding) throws IOException {
        if ("ISO-8859-1".equalsIgnoreCase(encoding)
            || "ISO_8859-1".equalsIgnoreCase(encoding)
            || "ISO8859-1".equalsIgnoreCase(encoding)
            || "ISO8859_1".equalsIgnoreCase(encoding)
            || "8859_1".equalsIgnoreCase(encoding)) {
            return new ISO8859_1Writer(out);
        } else if ("UTF-8".equalsIgnoreCase(encoding) || "UTF8".equalsIgnoreCase(encoding)) {
            return new UTF8Writer(out);
        } else {
            return new StreamWriter(out, encoding);
        }
    }
    
    /**
     * Uses the same alias lists as createWriter, plus "gbk" as its own code; e.g. "utf8" gives
     * UTF_8_WRITER and "Shift_JIS" gives OTHER_WRITER.
     */
    public static int getWriterType(String encoding) {
        if ("ISO-8859-1".equalsIgnoreCase(encoding)
                || "ISO_8859-1".equalsIgnoreCase(encoding)
                || "ISO8859-1".equalsIgnoreCase(encoding)
                || "ISO8859_1".equalsIgnoreCase(encoding)
                || "8859_1".equalsIgnoreCase(encoding)) {
            return ISO_8859_1_WRITER;
        } else if ("UTF-8".equalsIgnoreCase(encoding) || "UTF8".equalsIgnoreCase(encoding)) {
            return UTF_8_WRITER;
        }else if ("gbk".equalsIgnoreCase(encoding)) {
            return GBK_WRITER;
        } else {
            return OTHER_WRITER;
        }
    }

    /**
     * Static pool shared by all writers; the buffer taken in write(int) is handed back after the
     * write.
     */
    static CharBufferManager cmgr = CharBufferManager.getManager(DEFAULT_CHAR_BUFFER_SIZE);
    protected HttpOutputStream out;
    
    /**
     * -1 means no cap. bytesWritten counts encoded bytes accepted since the last recycle, and
     * finished stays true until recycle, so later writes produce nothing.
     */
    protected int maxLength = -1;
    protected int bytesWritten = 0;
    protected boolean finished = false;
    
    protected HttpWriter(HttpOutputStream out) {
        this.out = out;
    }
    
    /**
     * The base version only rebinds the stream; StreamWriter extends it to rebuild its encoder and
     * byte window.
     */
    void init(HttpOutputStream out, String encoding) throws UnsupportedEncodingException, IOException {
        this.out = out;
    }
    
    protected void ensureOpen() throws IOException {
        if (out == null) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * A limit at or below the bytes already written clamps maxLength to the current count,
     * flushes, and finishes the writer: with 500 bytes written, setLimit(300) gives maxLength 500
     * and finished true, and setLimit(0) on a fresh writer finishes it at once. A negative limit
     * removes the cap. If flush throws, the exception is swallowed and finished stays false. Calls
     * after finishing are ignored.
     */
    public final void setLimit(int limit) {
        if (!finished) {
            if (limit >= 0 && bytesWritten >= limit) {
                maxLength = bytesWritten;
                try {
                    flush();
                    finished = true;
                } catch (IOException ex) {}
            } else {
                maxLength = limit;
            }
        }
    }
        
    /**
     * Pushes bytes buffered in the stream onward without finishing the response; throws
     * IOException once closed.
     */
    public void flushBuffer() throws IOException {
        ensureOpen();        
        out.flushBuffer(false);
    } 
    
    public abstract void reset();
    
    @Override
    public void flush() throws IOException {
        out.flush();
    }
    
    /**
     * Closes the stream. Once a stream has been closed, further write()
     * invocations will cause an IOException to be thrown. Closing a
     * previously-closed stream, however, has no effect.
     *
     * @exception IOException If an I/O error occurs
     */
    @Override
    public final void close() throws IOException {
        // implClose runs while out is still set because the subclasses use it to write trailing
        // bytes and finish the stream. Clearing out before os.close makes isClosed true and
        // ensureOpen fail even if the close itself throws.
        if (out != null) {
            implClose();            
            OutputStream os = out;
            out = null;
            os.close();               
        }
    }
    
    protected abstract void implClose() throws IOException;
    
    public boolean isClosed() {
        return out == null;
    }

    /**
     * Writes a single character.
     *
     * @exception IOException If an I/O error occurs
     */
    @Override
    public final void write(int c) throws IOException {
        // Returns before ensureOpen when finished, so a finished writer ignores single chars even
        // after close. Only the low 16 bits of c are kept by the cast.
        if (finished)
            return;
        
        char cbuf[] = cmgr.allocBuffer();
        cbuf[0] = (char)c;
        write(cbuf, 0, 1);
        cmgr.freeBuffer(cbuf);
    }

    /**
     * Writes an array of characters.
     *
     * @param cbuf Buffer of characters to be written
     * @exception IOException If an I/O error occurs
     */
    @Override
    public final void write(char cbuf[]) throws IOException {
        write(cbuf, 0, cbuf.length);
    }

    /**
     * Writes a portion of an array of characters.
     *
     * @param cbuf Buffer of characters
     * @param off Offset from which to start reading characters
     * @param len Number of characters to be written
     * @exception IOException If an I/O error occurs
     */
    @Override
    public final void write(char cbuf[], int off, int len) throws IOException {
        ensureOpen();
        // The (off + len) < 0 test catches int overflow, e.g. off 1 and len Integer.MAX_VALUE wrap
        // to a negative sum. A zero length returns only after the open and range checks, so a
        // closed writer still throws.
        if ((off < 0) || (off > cbuf.length) || (len < 0) ||
            ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        // finished is tested after ensureOpen here, so a closed writer throws even when finished;
        // the overloads that test finished first do not.
        if (!finished)
            implWrite(cbuf, off, len);
    }
    
    protected abstract void implWrite(char[] cbuf, int off, int len) throws IOException;

    /**
     * Writes a string.
     *
     * @param str String to be written
     * @exception IOException If an I/O error occurs
     */
    @Override
    public final void write(String str) throws IOException {
        write(str, 0, str.length());
    }

    /**
     * Writes a portion of a string.
     *
     * @param str A String
     * @param off Offset from which to start reading characters
     * @param len Number of characters to be written
     * @exception IOException If an I/O error occurs
     */
    @Override
    public final void write(String str, int off, int len) throws IOException {        
        if (finished)
            return;
        
        char cbuf[];
        // Text up to 1024 chars is copied into a pooled array; longer text gets a fresh array of
        // exact size, e.g. 2000 chars allocate char[2000]. Only arrays of the pooled size are
        // returned to cmgr, so fresh arrays are simply dropped.
        if (len <= DEFAULT_CHAR_BUFFER_SIZE) {
            cbuf = cmgr.allocBuffer();
        } else {
            cbuf = new char[len];
        }
        // getChars runs before the range check in write, so a bad off or len throws from String
        // instead.
        str.getChars(off, off + len, cbuf, 0);
        write(cbuf, 0, len);
        if (cbuf.length==DEFAULT_CHAR_BUFFER_SIZE)
            cmgr.freeBuffer(cbuf);
    }
    
    /**
     * Clears the limit state for reuse with a new response; it does not touch out, so a closed
     * writer stays closed until init binds a stream.
     */
    public void recycle() {
        finished = false;
        bytesWritten = 0;
        maxLength = -1;        
    }  
    
    /**
     * No-op here; StreamWriter overrides it to rewrap its ByteBuffer when the stream's byte array
     * has changed.
     */
    public void onSetBufferSize() {
    }
    
    /**
     * Shared base for the writers that encode straight into the stream's buffer array. byteBuf is
     * taken from the stream once at construction, and reset and close are delegated to the stream.
     */
    private static abstract class FastWriter extends HttpWriter {         
        protected OutByteBuf byteBuf;
        
        protected FastWriter(HttpOutputStream out) {
            super(out);            
            byteBuf = out.byteBuf;
        }    
        
        public void reset() {           
            out.reset();
        }
        
        public void implClose() throws IOException {
            out.finish();           
        }       
    }

    private final static class ISO8859_1Writer extends FastWriter {
        ISO8859_1Writer(HttpOutputStream out) {
            super(out);          
        }

        /**
         * With a cap, len is cut to the remaining allowance before encoding: maxLength 10,
         * bytesWritten 8 and len 5 give len 2, after which the count reaches 10, the stream is
         * finished and the writer is marked finished. Since each char yields exactly one byte,
         * bytesWritten grows by len.
         */
        public void implWrite(char[] cbuf, int off, int len) throws IOException {
            if (maxLength>=0 && bytesWritten+len>maxLength) {
                len = maxLength - bytesWritten;
            }
            byte[] bbuf = byteBuf.buf;
            int bi = byteBuf.pos;
            int ci = off;
            final int end = off+len;
            while (ci<end) {
               char c = cbuf[ci++];
               // Any char above U+00FF has a high byte set and becomes '?', e.g. U+20AC.
               if ((c&0xff00)!=0)
                   c = '?';
               // The full check comes before each store; pos is saved before flushBuffer and
               // reread after it so writing continues wherever the flush leaves pos.
               if (bi>=byteBuf.end) {
                   byteBuf.pos = bi;                    
                   out.flushBuffer(false);
                   bi = byteBuf.pos;               
               } 
               bbuf[bi++] = (byte)c;                
            }
            byteBuf.pos = bi;
            bytesWritten += len;
            out.incBytesWritten(len);            
            if (maxLength>=0 && bytesWritten>=maxLength) {
                out.finish();
                finished = true;
            }
        }
        
    }
    
    private static final class UTF8Writer extends FastWriter {
        UTF8Writer(HttpOutputStream out) {
            super(out);            
        }

        /**
         * Unlike the ISO-8859-1 writer, the cap is not applied up front; it is checked when the
         * buffer nears full and again after the loop, and bytes past it are discarded from the
         * buffer.
         */
        public void implWrite(char[] cbuf, int off, int len) throws IOException {
            byte[] bbuf = byteBuf.buf;
            int bi = byteBuf.pos;
            int ci = off;
            final int end = off+len;
            while (ci<end) {
               char c = cbuf[ci++];
               // Four bytes are reserved because a surrogate pair encodes to at most four bytes.
               // bytesWritten is only updated at these flush points.
               if (bi+4>byteBuf.end) {                   
                   // If bytes already counted plus those pending since byteBuf.pos reach the cap,
                   // only rem of them are kept: maxLength 100, bytesWritten 90 and 15 pending give
                   // rem 10, so pos advances 10, the other 5 bytes are dropped, and the stream is
                   // finished.
                   if (maxLength>=0 && bytesWritten+(bi-byteBuf.pos)>=maxLength) {
                       int rem = maxLength - bytesWritten;
                       if (rem>0) {
                           bytesWritten += rem;
                           out.incBytesWritten(rem);
                       }
                       byteBuf.pos += rem;                       
                       out.finish();
                       finished=true;
                       return;
                   }
                   // Below the cap, all pending bytes are counted and handed to the stream, then
                   // bi restarts at the position the flush leaves.
                   bytesWritten += bi-byteBuf.pos;
                   out.incBytesWritten(bi-byteBuf.pos);
                   byteBuf.pos = bi;                    
                   out.flushBuffer(false);
                   bi = byteBuf.pos;
               }
               // NUL is not in this range, so it falls to the two-byte branch and becomes C0 80.
               if (c>=0x01 && c<=0x7f) {
                   bbuf[bi++] = (byte)c;
               } else if (Character.isHighSurrogate(c) && ci<end && Character.isLowSurrogate(cbuf[ci])) {
                   // Four-byte form for a surrogate pair, e.g. U+1F600 gives F0 9F 98 80.
                   int cp = Character.toCodePoint(c, cbuf[ci++]);
                   bbuf[bi++] =  (byte)(0xf0 | ((cp >> 18) & 0x07));
                   bbuf[bi++] =  (byte)(0x80 | ((cp >> 12) & 0x3f));
                   bbuf[bi++] =  (byte)(0x80 | ((cp >>  6) & 0x3f));
                   bbuf[bi++] =  (byte)(0x80 | (cp  & 0x3f));
               } else if (c>0x07ff) {
                   // Three-byte form, e.g. U+20AC gives E2 82 AC. An unpaired surrogate is
                   // encoded on its own this way.
                   bbuf[bi++] =  (byte)(0xe0 | ((c >> 12) & 0x0f));
                   bbuf[bi++] =  (byte)(0x80 | ((c >>  6) & 0x3f));
                   bbuf[bi++] =  (byte)(0x80 | (c  & 0x3f));
               } else {
                   // Two-byte form for U+0080 to U+07FF and for NUL, e.g. U+00E9 gives C3 A9.
                   bbuf[bi++] =  (byte)(0xc0 | ((c >>  6) & 0x1f));
                   bbuf[bi++] =  (byte)(0x80 | (c  & 0x3f));
               }
            }
            // Bytes from this call that were not counted at a flush point are counted here.
            bytesWritten += bi-byteBuf.pos;
            out.incBytesWritten(bi-byteBuf.pos);
            byteBuf.pos = bi;                    
            // Overshoot is trimmed from the buffer: with maxLength 50 and bytesWritten now 53, pos
            // moves back 3, so the last 3 bytes are dropped before the flush.
            if (maxLength>=0 && bytesWritten>=maxLength) {
                byteBuf.pos -= (bytesWritten-maxLength);
                flush();
                finished=true;
            } 
        }
    }
    
    /**
     * Encodes any other charset through a CharsetEncoder writing into bb, a ByteBuffer over the
     * same array as byteBuf whose position is copied back into byteBuf.pos. A char the encoder
     * cannot finish alone, such as a trailing high surrogate, is held in leftoverChar until the
     * next write or close.
     */
    private static final class StreamWriter extends HttpWriter {
        private String encoding;
        private CharsetEncoder encoder;        
        protected OutByteBuf byteBuf;
        private ByteBuffer bb;        
        private boolean haveLeftoverChar = false;
        private char leftoverChar;
        
        StreamWriter(HttpOutputStream out, String encoding)
                throws UnsupportedEncodingException, IOException {            
            super(out);
            init(out, encoding);           
        }

        /**
         * A matching name, ignoring case, reuses the encoder after reset; otherwise a new one is
         * built that replaces malformed and unmappable input rather than throwing. Pending bytes
         * are flushed before bb is positioned, so bb starts where the flush leaves pos, and bb is
         * rewrapped only when the stream's array has changed.
         */
        void init(HttpOutputStream out, String encoding) throws UnsupportedEncodingException, IOException {
            super.init(out, encoding);
            byteBuf = out.byteBuf;
            try {
                if ((this.encoding!=null) && (this.encoding.equalsIgnoreCase(encoding))) {
                    encoder.reset();
                } else {                   
                    this.encoding = encoding;
                    Charset cs = Charset.forName(encoding);
                    encoder = cs.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
                }
                if (byteBuf.pos-byteBuf.start>0)
                    out.flushBuffer(false);
                if (bb==null || bb.array()!=byteBuf.buf)
                    bb = ByteBuffer.wrap(byteBuf.buf, byteBuf.pos, byteBuf.end-byteBuf.pos);
                else {
                    bb.position(byteBuf.pos);
                    bb.limit(byteBuf.end);
                }
            } catch (UnsupportedCharsetException ex) {
                throw new UnsupportedEncodingException(encoding);
            }
        }

        private void writeBytes() throws IOException {
            writeBytes(false);
        }
        
        /**
         * Copies the position of bb into byteBuf.pos and commits the bytes from start to pos. With
         * a cap, the count is cut to the allowance: maxLength 100, bytesWritten 95 and 12 pending
         * give rem 5, pos = start + 5, and the writer finishes. On finish the stream is finished
         * and bb is not realigned; otherwise the stream buffer is flushed and bb is set back to
         * the window from pos to end.
         */
        private void writeBytes(boolean finish) throws IOException {            
            if (finished)
                return;
            
            byteBuf.pos = bb.position();
            int rem = byteBuf.pos-byteBuf.start;
            if (maxLength>=0 && bytesWritten+rem>=maxLength) {
                if (bytesWritten+rem>maxLength) {
                    rem=maxLength-bytesWritten;
                    byteBuf.pos = byteBuf.start+rem;
                }
                finished=true;
            }
            bytesWritten += rem;
            out.incBytesWritten(rem);
            if (finished || finish)
                out.finish();
            else {
                out.flushBuffer(false);
                bb.position(byteBuf.pos);
                bb.limit(byteBuf.end);
            }  
        }
        
        private CharBuffer lcb = null;
        /**
         * Feeds the held char together with the next input char as a two-char buffer, so a
         * surrogate pair split across calls reaches the encoder whole; the char is taken from cb,
         * so the caller resumes after it. With endOfInput true the method runs even with no held
         * char, letting the encoder see end of input. Overflow commits bytes and retries; an
         * underflow that leaves chars in lcb throws Error.
         */
        private void flushLeftoverChar(CharBuffer cb, boolean endOfInput) throws IOException {
            if (!haveLeftoverChar && !endOfInput) {
                return;
            }
            if (lcb == null) {
                lcb = CharBuffer.allocate(2);
            } else {
                lcb.clear();
            }
            if (haveLeftoverChar)
                lcb.put(leftoverChar);
            if ((cb != null) && cb.hasRemaining())
                lcb.put(cb.get());
            lcb.flip();
            while ((!finished && lcb.hasRemaining()) || endOfInput) {
                CoderResult cr = encoder.encode(lcb, bb, endOfInput);
                if (cr.isUnderflow()) {
                    if (lcb.hasRemaining()) {
                        throw new Error();
                    }
                    break;
                }
                
                if (cr.isOverflow()) {
                    assert bb.position() > byteBuf.start;
                    writeBytes();
                    continue;
                }
                
                cr.throwException();
            }
            haveLeftoverChar = false;
        }

        /**
         * A held char is completed first. An underflow with one char left means the encoder needs
         * more input for it, e.g. "ab" followed by a lone high surrogate encodes a and b and keeps
         * the surrogate for the next call. byteBuf.pos is synced on underflow; overflow commits
         * bytes through writeBytes and loops, and the loop stops early once a cap finishes the
         * writer.
         */
        public void implWrite(char cbuf[], int off, int len) throws IOException {
            CharBuffer cb = CharBuffer.wrap(cbuf, off, len);
            if (haveLeftoverChar)
                flushLeftoverChar(cb, false);
            while (!finished && cb.hasRemaining()) {
                CoderResult cr = encoder.encode(cb, bb, false);                
                if (cr.isUnderflow()) {
                    assert (cb.remaining() <= 1) : cb.remaining();
                    if (cb.remaining() == 1) {
                        haveLeftoverChar = true;
                        leftoverChar = cb.get();
                    }
                    byteBuf.pos = bb.position();
                    break;
                }
                
                if (cr.isOverflow()) {
                    assert bb.position() > byteBuf.start;
                    writeBytes();
                    continue;
                }
                cr.throwException();
            }
        }

        /**
         * Discards encoder state, the stream's buffered output and any held char, then points bb
         * at the window byteBuf has after out.reset.
         */
        public void reset() {     
            encoder.reset();
            out.reset();
            bb.position(byteBuf.pos);
            bb.limit(byteBuf.end);
            haveLeftoverChar = false;
        }
        
        /**
         * Rewraps only when the backing array of bb differs from byteBuf.buf; with the same array
         * bb keeps its position and limit.
         */
        public void onSetBufferSize() {            
            if (bb==null || bb.array()!=byteBuf.buf)
                bb = ByteBuffer.wrap(byteBuf.buf, byteBuf.pos, byteBuf.end-byteBuf.pos);
        }

        /**
         * Encodes the held char with end of input, drains the encoder's internal state with flush,
         * then commits what remains with finish set. If nothing is pending after that,
         * writeBytes(true) is skipped, so out.finish is not called here.
         */
        public void implClose() throws IOException {
            flushLeftoverChar(null, true);
            while (true) {
                CoderResult cr = encoder.flush(bb);
                if (cr.isUnderflow())
                    break;                
                if (cr.isOverflow()) {
                    assert bb.position() > byteBuf.start;
                    writeBytes();
                    continue;
                }              
                cr.throwException();
            }
            if (bb.position() > byteBuf.start) {
                writeBytes(true);                
            }
        }
  
        /**
         * Also drops the held char; the encoder is reset by init or reset, not here.
         */
        public void recycle() {            
            super.recycle();
            haveLeftoverChar = false;
        }
        
        /**
         * Commits only when bb holds bytes past start, so an empty buffer triggers no stream
         * flush.
         */
        public void flushBuffer() throws IOException {
            ensureOpen();
            if (bb.position()>byteBuf.start)
                writeBytes();
        } 

        /**
         * After the stream flush, bb is realigned to byteBuf.pos and end before the next encode.
         */
        public void flush() throws IOException {
            flushBuffer();
            out.flush();
            bb.position(byteBuf.pos);
            bb.limit(byteBuf.end);
        }     
    }
}
