/*
 * Protocol-side view of a response used by output code: length and encoding, header bytes, whether
 * compression or chunking applies, write readiness with a WriteListener, and closing.
 */
package com.fensalor.web.http;

import java.io.IOException;

import javax.servlet.WriteListener;

public interface IHttpProtocol {

    public int getResponseLength();

    public String getResponseEncoding();

    public void prepareResponse();

    public boolean isWriteReady();

    public void setWriteListener(WriteListener writeListener);

    public void closeResponse() throws IOException;

    public byte[] getHeadBytes();

    public boolean isCompressable();

    public boolean isChunkable();

    public void directSetResponseLength(int length);

}
