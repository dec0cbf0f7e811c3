/*
 * Hands out shared, frozen ContentType instances from two caches of 200 entries each.
 * getContentType parses a header string and caches the result only when it has no parameters or
 * only a charset. resetEncoding changes a mutable type in place. For a frozen type it returns the
 * same instance when the charset already matches, and otherwise a frozen copy looked up by base
 * type and the new charset.
 */
package com.fensalor.web.http;

import com.fensalor.util.Pair;
import com.fensalor.util.SimpleCache;

/**
 * ContentType instance is usually immutable
 * we cache the immutable instances.
 */
public class ContentTypeFactory {

    /**
     * Key is content type string, value is ContentType object
     */
    private static SimpleCache<String, ContentType> stringKeyCache = new SimpleCache<String, ContentType>(200);

    /**
     * Key is (contentType baseType : charset)
     * Response types with parameters other than "charset"
     * are not cached.
     */
    private static SimpleCache<Pair<String, String>, ContentType> pairKeyCache = 
        new SimpleCache<Pair<String, String>, ContentType>(200);

    public static ContentType getContentType(String type) {
        ContentType contentType = stringKeyCache.get(type);
        if (contentType != null) {
            return contentType;
        }

        if (type != null) {
            contentType = new ContentType(type);
        } else {
            contentType = new ContentType();
        }

        // Example: "text/html; charset=UTF-8" is cached, while "text/html; q=1", or a charset plus
        // another parameter, yields a new mutable instance on each call.
        boolean notCacheAble = (contentType.getParameters().size() > 0 &&
                (contentType.getCharset() == null || contentType.getParameters().size() > 1));
        if (!notCacheAble) {
            // freeze before caching
            contentType.disableChange();
            stringKeyCache.put(type, contentType);
        }

        return contentType;
    }


    public static ContentType resetEncoding(ContentType responseType, String encoding) {
        // Only frozen instances are put in the caches, so a mutable one can be changed without
        // affecting other callers.
        if (responseType.isChangeAble()) {
            responseType.setCharset(encoding);
            return responseType;
        }

        String oldCharset = responseType.getCharset();
        if (encoding == null && oldCharset == null) {
            return responseType;
        }

        if (encoding != null && oldCharset != null && encoding.equalsIgnoreCase(oldCharset)) {
            return responseType;
        }

        // A null encoding is a valid key and yields a frozen copy with the charset parameter set
        // to null.
        Pair<String, String> key = new Pair<String, String>(responseType.getBaseType(), encoding);
        ContentType contentType = pairKeyCache.get(key);
        if (contentType == null) {
            contentType = new ContentType();
            contentType.setBaseType(responseType.getBaseType());
            contentType.setCharset(encoding);
            contentType.disableChange();
            pairKeyCache.put(key, contentType);
        }
        return contentType;
    }
}
