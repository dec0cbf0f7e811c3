package com.fensalor.web.http.ajp13;

import com.fensalor.util.BufferedOutputStream2;

import java.io.OutputStream;

/**
 * The buffered socket stream all AJP 1.3 packets of a connection are written to; it can be
 * pointed at another socket stream when the protocol object is reused.
 */
public class AJP13PlainOutputStream extends BufferedOutputStream2 {

    public AJP13PlainOutputStream(OutputStream out) {
        // One full 8192-byte packet can be gathered before it is written to the socket.
        super(out, AbstractAJP13Protocol.MAX_PACKET_SIZE);
    }
}
