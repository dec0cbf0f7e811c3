/*
 * Signals a failed parse as an IOException, and can also carry the text of the messages logged
 * during compilation so callers can read it separately from the exception message.
 */
package com.fensalor.web.jsp.parser;

import java.io.IOException;

/**
 * A simple exception indicating a parse error.
 */
public class ParseException extends IOException {

    private String loggedMessage;

    public ParseException() {
    }

    public ParseException(String msg) {
        super(msg);
    }

    public ParseException(String msg, String loggedMessage) {
        super(msg);
        this.loggedMessage = loggedMessage;
    }

    public String getLoggedMessage() {
        return loggedMessage;
    }

}
