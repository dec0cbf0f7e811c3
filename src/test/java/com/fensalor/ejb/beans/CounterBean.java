/*
 * A stateful remote counter: each session's count starts at zero, so its first increment returns
 * 1.
 */
package com.fensalor.ejb.beans;

import java.io.Serializable;

import javax.ejb.Remote;
import javax.ejb.Stateful;

@Stateful
@Remote(Counter.class)
public class CounterBean implements Serializable {
    private int count;

    public int increment() {
        return ++count;
    }
}
