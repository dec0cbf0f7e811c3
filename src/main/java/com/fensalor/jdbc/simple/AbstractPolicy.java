/*
 * Keeps the list of connection pools a policy draws from and returns failed pools to it once they
 * work again. Subclasses choose from operable while holding operaLock and put pools that fail onto
 * disConnect. start() schedules a Rescue task that probes each queued pool and moves back those
 * that hand out a connection. The check interval is read only when start() schedules the task, so
 * it must be set before that call.
 */
package com.fensalor.jdbc.simple;

import com.fensalor.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AbstractPolicy implements Policy {

    /**
     * Pools open for use; both the Rescue task and subclasses change it, under operaLock.
     */
    List<ConnectionPool> operable = Utils.newList(3);
    /**
     * Holds at most three pools waiting to be probed by Rescue.
     */
    BlockingQueue<ConnectionPool> disConnect = new LinkedBlockingQueue<ConnectionPool>(3); // 不可连接的cp
    Object operaLock = new Object();
    /**
     * In seconds.
     */
    private long checkInterval = 120;

    @Override
    public void setInitConnectionPool(List<ConnectionPool> cp) {
        operable.addAll(cp);
    }

    @Override
    public void start() {
        ScheduledExecutorService es = Executors.newSingleThreadScheduledExecutor();
        // The first probe runs at once (delay 0), then every checkInterval seconds on one
        // daemonless thread.
        es.scheduleAtFixedRate(new Rescue(), 0, checkInterval, TimeUnit.SECONDS);
    }

    private class Rescue implements Runnable {

        @Override
        public void run() {
            List<ConnectionPool> stillDisConnect = null;
            List<ConnectionPool> recovered = Utils.newList(3);
            ConnectionPool cp = null;
            // Pools that still fail are collected and put back only after the queue is drained;
            // putting them back inside the loop would make poll return them again and the loop
            // would never end.
            while ((cp = disConnect.poll()) != null) {

                try {
                    // The connection taken here as a probe goes back to the pool at once.
                    cp.getConnection().close();
                    recovered.add(cp);
                } catch (SQLException e) {
                    if (stillDisConnect == null) {
                        stillDisConnect = Utils.newList(3);
                    }
                    stillDisConnect.add(cp);
                }
            }

            if (stillDisConnect != null)
                disConnect.addAll(stillDisConnect);
            if (recovered.size() > 0) {
                // The same lock subclasses hold while scanning operable, so recovered pools never
                // appear mid-scan.
                synchronized (operaLock) {
                    operable.addAll(recovered);
                }
            }

        }

    }

    @Override
    public void setCheckConnectionInterval(long interval) {
        checkInterval = interval;
    }
}
