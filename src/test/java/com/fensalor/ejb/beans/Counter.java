/*
 * The remote business view of CounterBean: each call adds one.
 */
package com.fensalor.ejb.beans;

public interface Counter {
    int increment();
}
