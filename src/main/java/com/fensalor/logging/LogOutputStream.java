/*
 * Buffers bytes written while the logger accepts the level and turns each flush into one log
 * record with trailing line endings removed; close only flushes. Writes made while the level is
 * off are dropped.
 */
package com.fensalor.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * LogOutputStream is an OutputStream which 'writes' its output to a
 * Logger at a specified Level.
 */
public class LogOutputStream extends OutputStream {
    
    private java.util.logging.Logger logger;
    private Level level;
    private ByteArrayOutputStream bout;
    /**
     * Charset name for decoding on flush; null means the platform default charset.
     */
    private String encoding;
    
    public LogOutputStream
        (String name, Level level) {

        this(name, level, null);
    }

    public LogOutputStream
        (String name, Level level, String enc) {

        logger = java.util.logging.Logger.getLogger(name);
        logger = java.util.logging.Logger.getLogger(name);
        this.level = level;
        bout = new ByteArrayOutputStream();
        encoding = enc;
    }
    
    public void write(int b)
        throws IOException {

        if (logger.isLoggable(level))
            bout.write(b);
    }
    
    public void write(byte[] b)
        throws IOException {

        if (logger.isLoggable(level))
            bout.write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
        throws IOException {

        if (logger.isLoggable(level))
            bout.write(b, off, len);
    }
    
    public void flush()
        throws IOException {

        // With the level off the buffer is neither read nor reset, so bytes written earlier wait
        // for a flush made while it is on.
        if (!logger.isLoggable(level))
            return;
        byte[] b = bout.toByteArray();
        bout.reset();
        int len = b.length;
        // Strip trailing "\n" and "\r\n" line endings
        while (len > 0
                && b[len - 1] == '\n') {
            len--;
            if (len > 0
                    && b[len - 1] == '\r')
                len--;
        }
        // Output that was empty or only line endings logs nothing.
        if (len > 0)
            if (encoding == null)
                logger.log(level, new String(b, 0, len));
            else
                logger.log(level, new String(b, 0, len,
                    encoding));
    }
    
    public void close()
        throws IOException {

        flush();
    }
}
