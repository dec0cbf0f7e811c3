/*
 * A stateless bean offered both as the Calc business view and through an EJB 2.x local home. Every
 * business call first passes through TraceInterceptor. Each call runs in a container transaction
 * unless a method overrides that. Its methods let a caller watch how the container handles
 * transactions, asynchronous calls and roles.
 */
package com.fensalor.ejb.beans;

import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Local;
import javax.ejb.LocalHome;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

@Stateless
@Local(Calc.class)
@LocalHome(CalcLocalHome.class)
@Interceptors(TraceInterceptor.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class CalcBean implements Calc {
    @Resource
    private SessionContext ctx;

    public int add(int a, int b) {
        return a + b;
    }

    public String echo(String s) {
        return s;
    }

    /** getRollbackOnly is only allowed inside a transaction. */
    public boolean inTransaction() {
        try {
            ctx.getRollbackOnly();
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void mandatory() {
    }

    @Asynchronous
    public Future<String> upperLater(String s) {
        // The result ends with the name of the thread that ran it, so a caller can tell whether
        // the work ran off its own thread. A null s throws NullPointerException before any result
        // is built.
        return new AsyncResult<String>(s.toUpperCase() + "@" + Thread.currentThread().getName());
    }

    @RolesAllowed("admin")
    public String adminOnly() {
        return "secret";
    }

    /** For the container when it discards the instance: a client's remove() must not run it. */
    public void ejbRemove() {
        ctx = null;
    }
}
