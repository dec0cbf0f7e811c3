/*
 * Checks which method signatures EJBTimeoutCallbackMethod.check accepts as timeout callbacks. A
 * method with no parameters is accepted and returns false, a method taking a Timer is accepted and
 * returns true, and any other signature must throw EJBException.
 */
package com.fensalor.ejb.timer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.ejb.EJBException;
import javax.ejb.Timer;

import org.junit.Test;

public class EJBTimeoutCallbackMethodTest {

    /**
     * Each method is one signature case; fin has a Timer parameter but is final.
     */
    public static class Bean {
        public void plain() {}
        public void withTimer(Timer t) {}
        public String returns() { return null; }
        public void withString(String s) {}
        public static void stat() {}
        public final void fin(Timer t) {}
    }

    @Test
    public void acceptsNoArgumentOrTimer() throws Exception {
        assertFalse(EJBTimeoutCallbackMethod.check(Bean.class.getMethod("plain")));
        assertTrue(EJBTimeoutCallbackMethod.check(Bean.class.getMethod("withTimer", Timer.class)));
    }

    @Test
    public void refusesOtherSignatures() throws Exception {
        for (String name : new String[] {"returns", "withString", "stat", "fin"}) {
            // getMethods lists public methods including static ones, so methods are picked by name
            // rather than through getMethod with parameter types.
            for (java.lang.reflect.Method m : Bean.class.getMethods()) {
                if (!m.getName().equals(name))
                    continue;
                try {
                    EJBTimeoutCallbackMethod.check(m);
                    fail(name + " accepted");
                } catch (EJBException expected) {
                }
            }
        }
    }
}
