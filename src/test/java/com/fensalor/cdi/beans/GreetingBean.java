/*
 * Stateless session bean that gets its text from the injected Greeter, fires it as a Greeted event
 * for observers such as GreetingLog, then returns it.
 */
package com.fensalor.cdi.beans;

import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;

/** A session bean with CDI beans injected. */
@Stateless
public class GreetingBean {
    @Inject
    private Greeter greeter;
    @Inject
    private Event<Greeted> greeted;

    public String hello(String name) {
        String text = greeter.greet(name);
        greeted.fire(new Greeted(text));
        return text;
    }
}
