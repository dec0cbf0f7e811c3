/*
 * Request body stream that pulls data on demand. When its buffer is empty it sends MSG_NEED_DATA
 * on the raw output and blocks until a MSG_DATA or MSG_FINISHED reply arrives. DATA payloads are
 * appended to an internal buffer and served from it. After MSG_FINISHED, reads return -1 once the
 * buffer is drained. resetBuffer clears this state so the stream can be reused for the next
 * request.
 */
package com.fensalor.web.http.acp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ACPInputStream extends InputStream {

    private OutputStream out;
    private InputStream in;
    private byte[] buf = new byte[128];
    private int count = 0;
    private int pos = 0;
    private boolean finished = false;

    ACPInputStream(OutputStream out, InputStream in) {
        this.out = out;
        this.in = in;
    }

    void resetBuffer() {
        count = 0;
        pos = 0;
        finished = false;
    }

//-----------------------------------------------------------------------------

    public int read() throws IOException {
        byte[] b = new byte[1];
        if (read(b, 0, 1) == -1)
            return -1;
        return b[0] & 0xff;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) ||
                   (len < 0) || (off + len > b.length) || 
                   (off + len < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        // Loops because a zero-length MSG_DATA adds nothing to the buffer, so another request for
        // data is sent.
        while (pos == count && !finished)
            finished = receiveData();
        if (pos == count && finished)
            return -1;

        int left = count - pos;
        if (len > left)
            len = left;
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    public int available() {
        return count - pos;
    }

//-----------------------------------------------------------------------------

    private boolean receiveData()
        throws IOException
    {
        ACP.sendPacket(out, ACP.MSG_NEED_DATA);
        out.flush();

        int head = ACP.readInt(in);
        int type = head & ACP.TYPE_MASK;
        int len = head & ACP.LENGTH_MASK;
        int padlen = ACP.padlen(len);
        int total = len + padlen;

        if (type == ACP.MSG_FINISHED) return true;
        if (type != ACP.MSG_DATA) {
            throw new IOException(
                "Unexpected message type: " + Integer.toHexString(type));
        }
        // newcount is the bytes still unread plus the padded payload. Room is made by compacting
        // to the front when that fits the array, otherwise by copying into a new array of exactly
        // that size. For example, with capacity 128, pos 100, count 120 and total 40, newcount 60
        // fits, so 20 bytes move to the front and the payload lands at offset 20.
        int newcount = count - pos + total;
        if (newcount + pos > buf.length) {
            if (newcount > buf.length) {
                byte[] newbuf = new byte[newcount];
                System.arraycopy(buf, pos, newbuf, 0, count - pos);
                buf = newbuf;
                count -= pos;
                pos = 0;
            } else {
                System.arraycopy(buf, pos, buf, 0, count - pos);
                count -= pos;
                pos = 0;
            }
        }
        ACP.readFully(in, buf, count, total);
        // Padding is read into the buffer to keep the stream aligned, but count advances only by
        // len, so those bytes are later overwritten.
        count += len;
        return false;
    }
}
