package com.fensalor.web.jsp.compiler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes the error lines of a Java compiler's output with a regular expression whose groups
 * 1, 2 and 3 are the file, the line number and the message, e.g. "([^:]*):([0-9]*): (.*)$" for
 * javac.
 */
public class REErrorMatcher {
    private final Pattern pattern;

    public REErrorMatcher(String regexp) {
        this.pattern = Pattern.compile(regexp);
    }

    /**
     * Returns {file, line, message} when the expression is found in the line, else null. Groups
     * the expression lacks are null.
     */
    public String[] match(String line) {
        Matcher m = pattern.matcher(line);
        // find() searches, so the expression may match anywhere in the line unless it is anchored.
        if (!m.find())
            return null;
        String[] result = new String[3];
        // groupCount() counts only declared groups; with fewer than three, the rest of the array
        // stays null.
        for (int i = 0; i < 3 && i < m.groupCount(); i++)
            result[i] = m.group(i + 1);
        return result;
    }
}
