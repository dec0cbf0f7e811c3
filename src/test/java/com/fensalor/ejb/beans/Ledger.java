package com.fensalor.ejb.beans;

/** The remote business view of LedgerBean. */
public interface Ledger {
    /**
     * Both calls run in the caller's transaction when it has one.
     */
    void add(String entry) throws Exception;
    int count(String entry) throws Exception;
}
