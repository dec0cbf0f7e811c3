/*
 * Carries a server URL request through JAAS, reusing the name field of NameCallback as a host to
 * fall back on.
 */
package com.fensalor.security.auth.callback;

import javax.security.auth.callback.NameCallback;

public class URLCallback extends NameCallback {

    private String url;

    public URLCallback(String prompt) {
        super(prompt);
    }

    public URLCallback(String prompt, String defaultName) {
        super(prompt, defaultName);
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        if (url != null) {
            return url;
        }

        // default url is "iiop://" + <name>
        String name = getName();
        if (name != null) {
            return "iiop://" + name;
        }

        return null;
    }

}
