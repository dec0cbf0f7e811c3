/*
 * Checks that the token from offerLastAndReturnToken removes just the entry it came from, so an
 * element moves to the tail by removing its token and offering again, and that removing with a
 * used token a second time changes nothing.
 */
package com.fensalor.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConcurrentDirectDequeTest {

    @Test
    public void tokensRemoveTheirOwnEntry() {
        ConcurrentDirectDeque<String> q = ConcurrentDirectDeque.newInstance();
        Object a = q.offerLastAndReturnToken("a");
        Object b = q.offerLastAndReturnToken("b");
        Object c = q.offerLastAndReturnToken("c");
        q.removeToken(b);
        assertEquals("a", q.peek());
        // moving "a" to the tail, as DefaultSessionManager.updateLRU does
        q.removeToken(a);
        // The old token for "a" is used up, so the new one replaces it.
        a = q.offerLastAndReturnToken("a");
        assertEquals("c", q.peek());
        q.removeToken(c);
        q.removeToken(c); // a second removal does nothing
        assertEquals("a", q.peek());
        q.removeToken(a);
        assertNull(q.peek());
        q.offerLastAndReturnToken("d");
        assertEquals("d", q.peek());
    }
}
