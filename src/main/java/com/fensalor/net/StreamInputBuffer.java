/*
 * Serves bytes one at a time from a mark-capable InputStream, marking its start at construction so
 * rewind returns there while at most LOOKAHEAD_LIMIT bytes have been read.
 */
package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;

public class StreamInputBuffer extends InputBuffer
{
    private InputStream ins;
    
    public StreamInputBuffer(InputStream ins) {
        assert(ins.markSupported());
        this.ins = ins;
        // remember the start so rewind() can return to it
        ins.mark(LOOKAHEAD_LIMIT);
    }
    
    public int get() throws IOException {
        return ins.read();
    }
    
    public void rewind() throws IOException {
        ins.reset();
    }
}
