/*
 * Local home whose create() gives a CounterLocal for the counter bean.
 */
package com.fensalor.tools.appctl.beans;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CounterLocalHome extends EJBLocalHome {
    CounterLocal create() throws CreateException;
}
