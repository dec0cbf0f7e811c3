package com.fensalor.invocation;

import java.util.EventListener;

/**
 * Called from Invocation.fireInvocationCompletedEvent while the invocation is still the top of the
 * stack.
 */
public interface InvocationListener extends EventListener {   
    /**
     * Invoked before an invocation is completed.
     */
    public void invocationCompleted(InvocationEvent e);
}
