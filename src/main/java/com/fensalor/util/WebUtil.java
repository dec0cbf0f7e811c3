package com.fensalor.util;

import com.fensalor.web.container.Request;

/**
 * Request details for messages and logs.
 */
public class WebUtil {

    private WebUtil() {
    }

    /**
     * The client address: the first address of an X-Forwarded-For header when the request came
     * through a proxy, else the address of the peer.
     */
    public static String getRemoteIP(Request request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null) {
            // Entries are separated by commas and the leftmost is tried first. Blank and "unknown"
            // entries are skipped; if every entry is skipped, the peer address is used.
            for (String ip : forwarded.split(",")) {
                ip = ip.trim();
                if (ip.length() > 0 && !"unknown".equalsIgnoreCase(ip))
                    return ip;
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * The full request URL with its query string.
     */
    public static String getURL(Request request) {
        StringBuffer url = request.getRequestURL();
        String query = request.getQueryString();
        // With no query string, no '?' is appended.
        if (query != null)
            url.append('?').append(query);
        return url.toString();
    }
}
