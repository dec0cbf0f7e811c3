/*
 * Checked IOException subtype for reaching the end of input, with optional message.
 */
package com.fensalor.xml.parser;

import java.io.IOException;

class EndOfInputException extends IOException {
    public EndOfInputException() {
     
    }
    public EndOfInputException(String message) {
        super(message);
    }
}
