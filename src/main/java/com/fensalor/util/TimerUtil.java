/*
 * Wraps a scheduled executor so that each Runnable handed to it passes through guard first, which
 * catches and logs any Throwable. The wrapper keeps no state beyond the delegate and forwards
 * scheduling and lifecycle calls to it. Callables go through unwrapped, so their failures surface
 * through their futures instead.
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Builds the server's shared timer on top of a scheduled executor.
 */
public final class TimerUtil {
    private static final Logger log = Logger.getLogger("server.timer");

    private TimerUtil() {
    }

    /**
     * Returns a timer that hands every task to the given executor. A Runnable that throws is
     * logged instead of being silently cancelled, so a periodic task keeps running after a
     * failure.
     */
    public static ScheduledExecutorService createTimer(ScheduledExecutorService executor) {
        return new Timer(executor);
    }

    /**
     * Catching here means the delegate never sees the exception, so a standard executor keeps
     * repeating fixed-rate and fixed-delay tasks instead of stopping them after the first throw;
     * their futures do not report the failure.
     */
    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // Throwable includes Errors, so these are logged and swallowed too.
                    log.error("Timer task " + task + " failed", t);
                }
            }
        };
    }

    /**
     * The submit and invoke methods inherited from AbstractExecutorService build their tasks and
     * pass them to execute, so they reach the delegate guarded as well.
     */
    private static final class Timer extends AbstractExecutorService
            implements ScheduledExecutorService {
        private final ScheduledExecutorService executor;

        Timer(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        public void execute(Runnable command) {
            executor.execute(guard(command));
        }

        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return executor.schedule(guard(command), delay, unit);
        }

        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            // Not guarded: the Callable's exception is kept in the returned future and thrown from
            // get.
            return executor.schedule(callable, delay, unit);
        }

        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay,
                                                      long period, TimeUnit unit) {
            return executor.scheduleAtFixedRate(guard(command), initialDelay, period, unit);
        }

        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay,
                                                         long delay, TimeUnit unit) {
            return executor.scheduleWithFixedDelay(guard(command), initialDelay, delay, unit);
        }

        public void shutdown() {
            // Lifecycle calls act on the given executor itself, not just on this wrapper.
            executor.shutdown();
        }

        public List<Runnable> shutdownNow() {
            return executor.shutdownNow();
        }

        public boolean isShutdown() {
            return executor.isShutdown();
        }

        public boolean isTerminated() {
            return executor.isTerminated();
        }

        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return executor.awaitTermination(timeout, unit);
        }
    }
}
