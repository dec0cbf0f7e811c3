package com.fensalor.invocation;

import java.util.EventObject;

/**
 * Emitted whenever an invocation is about to be completed.
 *
 */
public class InvocationEvent extends EventObject {
    /**
     * The event source is the invocation that is about to complete.
     */
    public InvocationEvent(Invocation inv) {
        super(inv);
    }
    
    public Invocation getInvocation() {
       // The cast is always valid, because the only constructor takes an Invocation.
       return (Invocation) super.getSource();
    }
}
