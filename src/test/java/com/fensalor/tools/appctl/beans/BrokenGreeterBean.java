package com.fensalor.tools.appctl.beans;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/** Declared for Greeter in a descriptor, but lacks greet(). */
public class BrokenGreeterBean implements SessionBean {
    /**
     * Only lifecycle methods; the missing greet() is what makes verification fail.
     */
    public void ejbCreate() {}
    public void setSessionContext(SessionContext ctx) {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
}
