/*
 * Connection request info that also reports its transaction support level as text.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.spi.ConnectionRequestInfo;

public interface TransactionSupportRequestInfo extends ConnectionRequestInfo {

    public String getTransactionSupportLevel();

}
