/*
 * Request-scoped JSF managed bean named helloPage whose text property greets "page" through the
 * injected Greeter, giving "Hello page".
 */
package com.fensalor.cdi.web;

import com.fensalor.cdi.beans.Greeter;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;

/** The managed bean of hello.xhtml. */
@ManagedBean(name = "helloPage")
@RequestScoped
public class HelloPage {
    @Inject
    private Greeter greeter;

    public String getText() {
        return greeter.greet("page");
    }
}
