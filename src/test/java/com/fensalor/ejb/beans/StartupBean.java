/*
 * A singleton the container builds eagerly at deployment. Building it sets a static flag readers
 * can check; hit counts calls on the single instance.
 */
package com.fensalor.ejb.beans;

import javax.annotation.PostConstruct;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Singleton
@Startup
@LocalBean
public class StartupBean {
    public static volatile boolean started;
    private int hits;

    @PostConstruct
    void init() {
        started = true;
    }

    public int hit() {
        return ++hits;
    }
}
