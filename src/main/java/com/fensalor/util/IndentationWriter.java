package com.fensalor.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer for generated source code that indents each new line to the current level and counts
 * lines. p prints, pln ends a line, a trailing I raises the indentation after the line and a
 * leading O lowers it before.
 */
public class IndentationWriter extends Writer {
    private static final String STEP = "    ";

    private final Writer out;
    private int level;
    private int line = 1;
    private boolean lineStart = true;

    public IndentationWriter(Writer out) {
        this.out = out;
    }

    public void write(char[] buf, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            char c = buf[i];
            // Indentation is written at the first character of a line, not after the newline, so
            // an O() before the text still applies, blank lines stay empty, and the '\n' of "\r\n"
            // is not indented.
            if (lineStart && c != '\n' && c != '\r') {
                for (int j = 0; j < level; j++)
                    out.write(STEP);
                lineStart = false;
            }
            out.write(c);
            if (c == '\n') {
                // Only '\n' counts as a new line; a lone '\r' does not advance the count.
                line++;
                lineStart = true;
            }
        }
    }

    /** The 1-based number of the line being written. */
    public int getLineNumber() {
        return line;
    }

    public void p(String s) throws IOException {
        // Writer routes this to write(char[], int, int), so the indentation applies.
        write(s);
    }

    public void pln() throws IOException {
        write('\n');
    }

    public void pln(String s) throws IOException {
        p(s);
        pln();
    }

    public void plnI(String s) throws IOException {
        pln(s);
        // Raised after the newline, so only the following lines are deeper.
        level++;
    }

    public void O() {
        // O() at level zero does nothing, so an unbalanced O() never drives the level negative.
        if (level > 0)
            level--;
    }

    public void Opln(String s) throws IOException {
        O();
        pln(s);
    }

    public void OplnI(String s) throws IOException {
        O();
        plnI(s);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
