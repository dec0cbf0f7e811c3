/*
 * Observes each fired Greeted event and appends its text to the static SEEN list, which tests
 * read.
 */
package com.fensalor.cdi.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.enterprise.event.Observes;

public class GreetingLog {
    public static final List<String> SEEN = new CopyOnWriteArrayList<String>();

    void on(@Observes Greeted event) {
        SEEN.add(event.text);
    }
}
