/*
 * Parses method elements into EJBMethod and checks how match ranks them for one bean method. A
 * wildcard name scores below a plain name, a plain name below a name with parameters, and a named
 * interface above that; a wrong interface value, bean name or parameter list gives -1. Matching
 * one EJBMethod against another and getEjbMethods are checked too. An unknown method-intf must
 * make the constructor throw ScanException.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.StringReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.xml.sax.InputSource;

public class EJBMethodTest {
    /**
     * The pay overloads let a name match two methods while a parameter list matches only one.
     */
    public static class Bean {
        public void pay(int amount) {}
        public void pay(String ref) {}
        public void cancel() {}
    }

    /**
     * Closing in finally also covers the constructor throwing ScanException.
     */
    private static EJBMethod read(String xml) throws Exception {
        XmlReader in = XmlReader.open(new InputSource(new StringReader(xml)));
        try {
            return new EJBMethod(in);
        } finally {
            in.close();
        }
    }

    @Test
    public void moreSpecificElementsMatchHigher() throws Exception {
        Method payInt = Bean.class.getMethod("pay", int.class);
        EJBMethod all = read("<method><ejb-name>Cart</ejb-name><method-name>*</method-name></method>");
        EJBMethod byName = read("<method><ejb-name>Cart</ejb-name><method-name>pay</method-name></method>");
        EJBMethod exact = read("<method><ejb-name>Cart</ejb-name><method-name>pay</method-name>"
            + "<method-params><method-param>int</method-param></method-params></method>");
        EJBMethod remote = read("<method><ejb-name>Cart</ejb-name><method-intf>Remote</method-intf>"
            + "<method-name>pay</method-name></method>");

        assertTrue(all.match("Cart", payInt, 2) < byName.match("Cart", payInt, 2));
        assertTrue(byName.match("Cart", payInt, 2) < exact.match("Cart", payInt, 2));
        assertTrue(remote.match("Cart", payInt, 2) > exact.match("Cart", payInt, 2));
        // The same method with 4 instead of 2 as the third argument gives -1 for the element that
        // names Remote.
        assertEquals(-1, remote.match("Cart", payInt, 4));
        assertEquals(-1, exact.match("Other", payInt, 0));
        assertEquals(-1, exact.match("Cart", Bean.class.getMethod("pay", String.class), 0));
        // Matching between EJBMethods is one way: byName covers exact, but exact does not cover
        // byName.
        assertTrue(byName.match(exact));
        assertFalse(exact.match(byName));
        // byName picks both pay overloads of Bean and not cancel.
        assertEquals(2, byName.getEjbMethods(Bean.class).length);
    }

    @Test(expected = ScanException.class)
    public void unknownInterfaceIsRejected() throws Exception {
        read("<method><ejb-name>Cart</ejb-name><method-intf>Nowhere</method-intf>"
            + "<method-name>pay</method-name></method>");
    }
}
