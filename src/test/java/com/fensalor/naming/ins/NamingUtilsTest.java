/*
 * Tests the conversion between stringified CosNaming names and NameComponent arrays, both ways,
 * and the building of corbaname URLs from an address and a name.
 */
package com.fensalor.naming.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

public class NamingUtilsTest {

    @Test
    public void stringifiedNamesRoundTrip() throws Exception {
        // '/' separates components and an unescaped '.' splits id from kind, while a backslash
        // escapes '.', '/' or itself: "." alone gives an empty id and kind, and ".k" gives an
        // empty id with kind "k".
        NameComponent[] n = NamingUtils.to_name("a.b/c\\.d/./.k/x\\/y\\\\");
        assertEquals(5, n.length);
        assertEquals("a", n[0].id);
        assertEquals("b", n[0].kind);
        assertEquals("c.d", n[1].id);
        assertEquals("", n[1].kind);
        assertEquals("", n[2].id);
        assertEquals("", n[2].kind);
        assertEquals("", n[3].id);
        assertEquals("k", n[3].kind);
        assertEquals("x/y\\", n[4].id);
        // to_string must put every escape back, so the output equals the input exactly.
        assertEquals("a.b/c\\.d/./.k/x\\/y\\\\", NamingUtils.to_string(n));
    }

    @Test
    public void malformedNamesAreRejected() {
        // Each string is rejected: empty, an empty component ("a//b", a leading or a trailing
        // '/'), two unescaped dots in one component, or a backslash with nothing after it.
        for (String sn : new String[] { "", "a//b", "/a", "a/", "a.b.c", "a\\" }) {
            try {
                NamingUtils.to_name(sn);
                fail(sn);
            } catch (InvalidName expected) {
            }
        }
        try {
            // An empty array has no string form either.
            NamingUtils.to_string(new NameComponent[0]);
            fail();
        } catch (InvalidName expected) {
        }
    }

    @Test
    public void urlsEscapeTheName() throws Exception {
        // The address follows "corbaname:" and the name follows '#'; a space becomes %20 and '%'
        // becomes %25, while '/' stays as the component separator.
        assertEquals("corbaname::host:6888#a/b%20c%25",
                     NamingUtils.to_url(":host:6888", "a/b c%"));
        try {
            // An address with the "ftp:" protocol is refused with InvalidAddress, not InvalidName.
            NamingUtils.to_url("ftp:host", "a");
            fail();
        } catch (InvalidAddress expected) {
        }
    }
}
