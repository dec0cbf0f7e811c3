package com.fensalor.util;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An object that implements ByteBuffered interface contains a ByteBuffer
 * in it, we can get the ByteBuffer from this interface.
 */
public interface ByteBuffered {

    /**
     * get the ByteBuffer of the the object if it has.
     *
     * @return the ByteBuffer object containing in it
     * @exception IOException if it has no buffered data
     */
    public ByteBuffer getByteBuffer() throws IOException;

}
