package com.fensalor.web.http;

import com.fensalor.server.VMOptions;

import java.nio.charset.Charset;

/**
 * Valid content types:
 *  "application/xml"
 *  "text/xml"
 *  "text/html; charset=UTF-8"
 *  "text/html; charset=iso-8859-1"
 */
public class ContentType {

    private static final boolean STRICT = VMOptions.strict();

    /**
     * Format: "<primary type>/<sub type>"
     */
    private String contentType;
    private ParameterList list = new ParameterList();
    private boolean changeAble = true;
    private String fullValue;

    public ContentType() {
    }

    public ContentType(String primary, String sub) {
        this.contentType = primary.toLowerCase() + '/' + sub.toLowerCase();
    }

    public ContentType(String s) {
        this.parse(s);
    }

    /**
     * Splits a header value into base type and parameters; outside strict mode a missing sub type
     * or a bare parameter is tolerated.
     */
    public void parse(String s) {
        int slash = s.indexOf('/');
        // The semicolon is searched from the first slash, so it is found only after the sub type;
        // with no slash the search starts at -1, which scans the whole string.
        int semi = s.indexOf(';', slash);
        if (slash < 0 && semi < 0) {
            if (STRICT) {
                throw new IllegalArgumentException("Unable to find a sub type.");
            }
            // A bare token with no '=' becomes the base type, or a bare sub type once
            // preProcessParam prefixes it.
            String param = preProcessParam(s);
            if (param.indexOf('=') == -1) {
                this.contentType = param;
                this.list.clear();
            } else {
                this.list.reset(param);
            }
        } else if (slash < 0 && semi >= 0) {
            // shouldn't happen in strict mode
            if (STRICT) {
                throw new IllegalArgumentException("Unable to find a sub type.");
            }
            String param = s.substring(semi);
            param = preProcessParam(param);
            this.list.reset(param);
        } else if (slash >= 0 && semi < 0) {
            this.contentType = s;
            this.list.clear();
        } else if (slash < semi) {
            this.contentType = s.substring(0, semi);
            if (STRICT) {
                this.list.reset(s.substring(semi));
            } else {
                String param = s.substring(semi);
                param = preProcessParam(param);
                this.list.reset(param);
            }
        } else {
            // Reached only when a slash follows the semicolon, which means the parameters hold a
            // slash and no valid base type was found.
            throw new IllegalArgumentException("Unable to find a sub type.");
        }
    }

    /*
     * Tolerates a charset parameter without key, like: content-type: text/xml; UTF-8
     * and a parameter without sub type, like:  content-type: ; charset=utf-8
     */
    private String preProcessParam(String param) {
        // Example: "; UTF-8" becomes ";charset=UTF-8", while "xml" becomes "application/xml" with
        // no leading semicolon.
        if (param.startsWith(";")) {
            param = param.substring(1);
        }
        if (param.indexOf("=") < 0) {
            param = param.trim();
            try {
                if (Charset.isSupported(param)) {
                    // bare charset name
                    param = "charset" + "=" + param;
                } else if (param.indexOf("/") < 0) {
                    // bare sub type
                    param = "application" + "/" + param;
                    // Returned without the ';' prefix because the value is a base type, not a
                    // parameter.
                    return param;
                }
            } catch (Throwable e) {
                // Illegal charset names throw; keep the value as a plain parameter
            }
        }
        param = ";" + param;
        return param;
    }

    public ParameterList getParameters() {
        return this.list;
    }

    public String getParameter(String name) {
        return this.list.get(name);
    }

    public String toString() {
        if (this.contentType == null) {
            return null;
        }

        if (this.list.size() == 0) {
            return this.contentType;
        }

        // A frozen instance returns the string captured by disableChange, even if its parameters
        // changed afterwards.
        if (!changeAble && fullValue != null) {
            return fullValue;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(this.contentType);
        this.list.toString(buf);
        return buf.toString();
    }

    /**
     * Return the base type
     */
    public String getBaseType() {
        return this.contentType;
    }

    public void setBaseType(String baseType) {
        this.contentType = baseType;
    }

    /**
     * Return the charset parameter if it's available
     */
    public String getCharset() {
        return this.list.get("charset");
    }

    /**
     * Set charset for content type.
     */
    public void setCharset(String value) {
        this.list.set("charset", value);
    }

    public void recycle() {
        this.contentType = null;
        this.list.clear();
        this.fullValue = null;
    }

    public boolean isChangeAble() {
        return changeAble;
    }

    /**
     * Captures the current string before freezing, so later toString calls return that captured
     * value.
     */
    public void disableChange() {
        fullValue = toString();
        changeAble = false;
    }
}
