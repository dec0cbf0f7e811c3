package com.fensalor.net;

/**
 * @server.internal
 */
public class BufferUnderflowException extends RuntimeException {
}
