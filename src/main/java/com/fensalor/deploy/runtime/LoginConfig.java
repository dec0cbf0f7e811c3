/*
 * Plain holder for a web module's login settings: auth method, realm name and the form login and
 * error pages. Every field starts null and changes only through its setter, with no checks on the
 * values.
 */
package com.fensalor.deploy.runtime;

/**
 * The login-config of a web module.
 */
public class LoginConfig {
    private String authMethod;
    private String realmName;
    private String formLoginPage;
    private String formErrorPage;

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public String getFormLoginPage() {
        return formLoginPage;
    }

    public void setFormLoginPage(String formLoginPage) {
        this.formLoginPage = formLoginPage;
    }

    public String getFormErrorPage() {
        return formErrorPage;
    }

    public void setFormErrorPage(String formErrorPage) {
        this.formErrorPage = formErrorPage;
    }
}
