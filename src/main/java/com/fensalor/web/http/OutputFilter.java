/*
 * Chainable OutputBuffer: setBuffer links the next stage; end and recycle close and reuse it.
 */
package com.fensalor.web.http;

import java.io.IOException;

public interface OutputFilter extends OutputBuffer {

    public void setBuffer(OutputBuffer buffer);

    public long end() throws IOException;

    public void recycle();

}
