package com.fensalor.cdi.beans;

/** The event fired for each greeting. */
public class Greeted {
    /**
     * Public and final; GreetingLog reads it directly.
     */
    public final String text;

    public Greeted(String text) {
        this.text = text;
    }
}
