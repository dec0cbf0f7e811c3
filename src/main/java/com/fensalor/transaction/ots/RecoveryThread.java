/*
 * Runs RecoveryManager.recover once on a daemon thread named Tx Recovery and logs any Throwable
 * instead of letting it escape.
 */
package com.fensalor.transaction.ots;

/**
 * 事务恢复线程类。
 *
 */
class RecoveryThread extends Thread {
    /**
     * 事务恢复线程构造函数。
     */
    RecoveryThread() {
        setName("Tx Recovery");
        setDaemon(true);
    }

    /**
     * 执行事务恢复操作。
     */
    public void run() {
        try {
            RecoveryManager.recover();
        } catch(Throwable e) {
            RecoveryManager.logger.error("Exception in thread \"Tx Recovery\"", e);
        }
    }
}
