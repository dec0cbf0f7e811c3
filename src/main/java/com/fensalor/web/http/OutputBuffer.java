package com.fensalor.web.http;

import java.io.IOException;

/**
 * Output buffer that accepts chunks of response bytes.
 */
public interface OutputBuffer {
    /**
     * Write chunk.
     */
    void doWrite(OutByteBuf byteBufRef, boolean flush) throws IOException;
    
}
