/*
 * Gzip-compresses response bytes as an output filter placed in front of another OutputBuffer.
 * doWrite passes incoming bytes to a GZIPOutputStream that is created on first use. Its compressed
 * output goes to the inner FakeOutputStream, which packs the bytes into this filter's own
 * OutByteBuf and hands each full buffer to the downstream buffer, so setBuffer must be called
 * before writing. end finishes the gzip stream, sends the remainder, rethrows any error saved
 * during close, and ends the downstream buffer too when it is also a filter. recycle drops the
 * stream, the saved error and the finished flag.
 */
package com.fensalor.web.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GZipOutputFilter  implements OutputFilter {
    /**
     * This class is used to unambiguously show where compression happens
     * in the cascade of streams
     */
    protected class FakeOutputStream extends OutputStream {
        /**
         * Write.
         */
        @Override
        public void write(int b)
                throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len)
                throws IOException {
            int avail = byteBuf.end - byteBuf.pos;
            // The loop runs while len >= avail, so a chunk that exactly fills the free space is
            // sent at once; only a shorter tail stays buffered.
            while (len>=avail) {
                System.arraycopy(b,off,byteBuf.buf,byteBuf.pos,avail);
                byteBuf.pos+=avail;
                buffer.doWrite(byteBuf, false);
                byteBuf.reset();
                off+=avail;
                len-=avail;
                avail = byteBuf.end - byteBuf.pos;
            }
            if(len>0) {
                System.arraycopy(b,off,byteBuf.buf,byteBuf.pos,len);
                byteBuf.pos+=len;
            }
        }
        public void close() {
            // Sends only when bytes are pending; an IOException is stored instead of thrown,
            // because this close declares none, and end rethrows it.
            if(byteBuf.pos>byteBuf.start)
                try {
                    buffer.doWrite(byteBuf, true);
                }catch(IOException e) {
                    ioException = e;
                }
        }
    }

    /**
     * The buffer through which all the output bytes are written.
     */
    protected OutputBuffer buffer = null;

    /**
     * The compression stream which is used to potentially
     * compress the bytes.
     */
    protected GZIPOutputStream compressionStream = null;
    protected OutputStream fakeOutputStream = new FakeOutputStream();
    private OutByteBuf byteBuf;
    private IOException ioException;
    private boolean finished;
    public GZipOutputFilter(HttpOutputStream hos){
        byteBuf = new OutByteBuf(hos,true,true);
        byteBuf.buf=new byte[HttpOutputStream.DEFAULT_BUFFER_SIZE];
        init();
    }
    void init(){
        byteBuf.reset(false);
    }
    public long end()
            throws IOException {
        // A second call does nothing and returns 0, so doWrite(finish=true) followed by an
        // explicit end is harmless.
        if(finished)return 0;
        finished= true;
        // Creates the stream even when nothing was written, so an empty body still produces
        // complete gzip output.
        if(compressionStream==null){
            compressionStream = new GZIPOutputStream(fakeOutputStream);
        }
        compressionStream.finish();
        compressionStream.close();
        if(ioException!=null)
            throw ioException;
        if(buffer instanceof OutputFilter){
            return ((OutputFilter)buffer).end();
        }
        return 0;
    }
    public void setBuffer(OutputBuffer buffer){
        this.buffer= buffer;
    }
    /**
     * Write some bytes.
     */
    public void doWrite(OutByteBuf ob,boolean finish)
            throws IOException {

        if(compressionStream==null){
            compressionStream = new GZIPOutputStream(fakeOutputStream);
        }
        // Only the filled region of the caller's buffer, from start up to pos, is compressed.
        compressionStream.write(ob.buf, ob.start, ob.pos - ob.start);
        if (finish) end();
    }
    public void recycle(){
        compressionStream=null;
        ioException = null;
        finished= false;
    }
}
