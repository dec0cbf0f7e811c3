/*
 * A stateless session bean whose next() returns a per-instance counter, incremented before it is
 * returned, so the first call gives 1; the lifecycle methods do nothing.
 */
package com.fensalor.tools.appctl.beans;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CounterBean implements SessionBean {
    private int count;

    public void ejbCreate() {}
    public int next() { return ++count; }
    public void setSessionContext(SessionContext ctx) {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
}
