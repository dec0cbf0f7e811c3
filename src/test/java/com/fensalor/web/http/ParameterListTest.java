/*
 * Checks ParameterList on the parameter part of a header value, such as the one that follows a
 * content type.
 */
package com.fensalor.web.http;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParameterListTest {

    @Test
    public void parsesQuotedAndPlainValues() {
        ParameterList p = new ParameterList();
        // Names ignore case and surrounding spaces; a quoted value can hold a semicolon and
        // backslash-escaped quotes; a name with no = gets an empty value.
        p.reset("; Charset=UTF-8 ;boundary=\"a;b \\\"c\\\"\"; flag");
        assertEquals(3, p.size());
        assertEquals("UTF-8", p.get("charset"));
        assertEquals("a;b \"c\"", p.get("BOUNDARY"));
        assertEquals("", p.get("flag"));
    }

    @Test
    public void setRemovesAndPrintsQuotedWhenNeeded() {
        ParameterList p = new ParameterList();
        p.reset(";charset=GBK;name=x");
        p.set("name", "a b");
        // Setting null removes the parameter; a value with a space is printed quoted, with no
        // space after the semicolon.
        p.set("CHARSET", null);
        StringBuffer sb = new StringBuffer("text/plain");
        p.toString(sb);
        assertEquals("text/plain;name=\"a b\"", sb.toString());
        p.clear();
        assertEquals(0, p.size());
    }
}
