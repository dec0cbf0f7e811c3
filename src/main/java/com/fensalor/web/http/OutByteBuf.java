/*
 * Byte buffer whose public fields writers update directly: bytes go at pos, writing stops at end,
 * and start marks where buffered payload begins. reset picks the window from the owning stream:
 * after commit it reserves 10 bytes before start and TAIL_RESERVE after end when chunk transfer is
 * possible, else uses the whole array; before commit it keeps 1024 bytes ahead of start unless
 * gzip is set and not yet started. getConstantInstance wraps a fixed array with pos and end at its
 * length, so it reads as full.
 */
package com.fensalor.web.http;

public class OutByteBuf {
    /**
     * 输出缓冲区
     */
    public byte[] buf;
    
    /**
     * 头部开始处
     */
    public int start;
    
    /**
     * 写指针
     */
    public int pos;
    
    /**
     * 缓冲区末尾
     */
    public int end;
        
    /**
     * 所属的根Stream
     */
    private HttpOutputStream hos;
    
    private boolean gzip = false;
    private boolean gzipStarted = false;
    
    /**
     * 构造方法。构造一个缓冲区。
     */
    public OutByteBuf(HttpOutputStream hos) {
        this.hos = hos;        
    }
    
    public OutByteBuf(HttpOutputStream hos, boolean gzip, boolean gzipStarted) {
        this.hos = hos;
        this.gzip = gzip;
        this.gzipStarted = gzipStarted;        
    }
    
    private OutByteBuf(byte[] buf) {
        this.buf = buf;
        this.start = 0;
        this.end = this.pos = buf.length;
    }
    
    public static OutByteBuf getConstantInstance(byte[] buf) {
        return new OutByteBuf(buf);
    }
    
    /**
     * 复位缓冲区。
     */
    public void reset() {
        // Needs hos and an assigned buf; the constant instance has no hos.
        reset(hos.isCommitted());
    }
    
    public void reset(boolean isCommitted) {        
        if (isCommitted) {
            if (hos.http.canChunkTransfer()) {
                pos = 10;
                start = 10;
                end = buf.length - HttpOutputStream.TAIL_RESERVE;
            } else {
                pos = 0;
                start = 0;
                end = buf.length;
            }
        } else {
            if (!gzip || gzipStarted) {
                pos = 1024;
                start = 1024;
            } else {
                pos = 0;
                start = 0;
            }
            if (hos.http.canChunkTransfer())
                end = buf.length - HttpOutputStream.TAIL_RESERVE;
            else
                end = buf.length;
        }
    }
}
