package com.fensalor.security.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementations write their own DER bytes straight onto the given stream.
 */
public interface DerEncoder {

    /**
     * Write the DER encoding of this object onto the output stream.
     * @param out the output stream on which to write the DER encoding.
     *
     */
    void derEncode(OutputStream out) throws IOException;
}
