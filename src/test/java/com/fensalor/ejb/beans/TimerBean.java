/*
 * A singleton that counts the ticks of an automatic, non-persistent once-a-second schedule. It
 * also records the info string of each programmatic single-action timer when that timer fires,
 * keeping both in static collections that code outside the bean reads.
 */
package com.fensalor.ejb.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;
import javax.ejb.LocalBean;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

@Singleton
@LocalBean
public class TimerBean {
    public static final AtomicInteger TICKS = new AtomicInteger();
    public static final List<String> FIRED = new CopyOnWriteArrayList<String>();

    @Resource
    private TimerService timerService;

    @Schedule(second = "*/1", minute = "*", hour = "*", persistent = false)
    public void tick() {
        TICKS.incrementAndGet();
    }

    public void start(String info, long delay, boolean persistent) {
        // The info string travels inside the TimerConfig and comes back through timer.getInfo() in
        // timeout. The delay is in milliseconds, and persistent asks the container to keep the
        // timer across restarts.
        timerService.createSingleActionTimer(delay, new TimerConfig(info, persistent));
    }

    @Timeout
    public void timeout(Timer timer) {
        FIRED.add((String) timer.getInfo());
    }
}
