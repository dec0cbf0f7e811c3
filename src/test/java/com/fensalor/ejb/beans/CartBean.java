/*
 * A stateful cart that keeps one item list per client session. Its two static counters record each
 * time the container passivates or reactivates any instance, so code outside the bean can see both
 * callbacks happen.
 */
package com.fensalor.ejb.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.PostActivate;
import javax.ejb.PrePassivate;
import javax.ejb.Remove;
import javax.ejb.Stateful;

/** Serializable: the container passivates a stateful bean by serializing it. */
@Stateful
@Local(Cart.class)
@LocalBean
public class CartBean implements Cart, Serializable {
    public static final AtomicInteger PASSIVATED = new AtomicInteger();
    public static final AtomicInteger ACTIVATED = new AtomicInteger();

    private ArrayList<String> items = new ArrayList<String>();

    public void add(String item) {
        items.add(item);
    }

    public List<String> items() {
        // Returns a copy, so a caller that changes the returned list does not change the bean's
        // own items.
        return new ArrayList<String>(items);
    }

    @Remove
    public void checkout() {
    }

    @PrePassivate
    void passivate() {
        PASSIVATED.incrementAndGet();
    }

    @PostActivate
    void activate() {
        ACTIVATED.incrementAndGet();
    }
}
