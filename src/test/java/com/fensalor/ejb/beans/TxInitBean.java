/*
 * A singleton that records whether its PostConstruct callback ran inside a transaction.
 * REQUIRES_NEW on the callback asks the container to start one, and a non-null key from the
 * synchronization registry shows that a transaction was active.
 */
package com.fensalor.ejb.beans;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.transaction.TransactionSynchronizationRegistry;

@Singleton
@LocalBean
public class TxInitBean {
    @Resource
    private TransactionSynchronizationRegistry tsr;
    private boolean initInTx;

    @PostConstruct
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    void init() {
        initInTx = tsr.getTransactionKey() != null;
    }

    public boolean initInTx() {
        return initInTx;
    }
}
