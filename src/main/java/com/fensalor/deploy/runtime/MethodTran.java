package com.fensalor.deploy.runtime;

/**
 * Container-managed transaction ejb method
 */
public class MethodTran {
    private EJBMethod method;
    private int txAttr; // transaction attribute

    public MethodTran() {
    }
    
    /**
     * Pairs an EJB method with its transaction attribute. The no-argument constructor leaves the
     * method null and the attribute 0.
     */
    public MethodTran(EJBMethod method, int txAttr) {
        this.method = method;
        this.txAttr = txAttr;
    }

    /**
     * Gets the method
     */
    public EJBMethod getMethod() {
        return method;
    }
    
    /**
     * Gets the transaction attribute of the method.
     */
    public int getTxAttr() {
        return txAttr;
    }
}
