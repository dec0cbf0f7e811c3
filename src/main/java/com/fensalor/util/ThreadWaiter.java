/*
 * Threads block in await until signalAll sets the flag; await then returns at once for every
 * caller until reset clears it.
 */
package com.fensalor.util;

/**
 * 可以让一组线程阻塞，然后被统一控制启动的同步工具。
 */
public class ThreadWaiter {

    private boolean go = false;

    public synchronized void signalAll() {
        if (!go) {
            go = true;
            notifyAll();
        }
    }

    public synchronized void await() throws InterruptedException {
        while (!go) {
            wait();
        }
    }

    public synchronized void reset() {
        go = false;
    }
}
