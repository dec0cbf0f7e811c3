/*
 * The EJB 2.x local home of CalcBean; create returns a CalcLocal view.
 */
package com.fensalor.ejb.beans;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CalcLocalHome extends EJBLocalHome {
    CalcLocal create() throws CreateException;
}
