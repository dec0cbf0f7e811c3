/*
 * The EJB 2.x local object that CalcLocalHome creates; it offers only add.
 */
package com.fensalor.ejb.beans;

import javax.ejb.EJBLocalObject;

public interface CalcLocal extends EJBLocalObject {
    int add(int a, int b);
}
