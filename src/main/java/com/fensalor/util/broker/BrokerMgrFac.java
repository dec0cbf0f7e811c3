package com.fensalor.util.broker;

public class BrokerMgrFac {

	/**
	 * Callers get the ZooKeeper-backed singleton.
	 */
	public static BrokerMgr getInstance() {
		return BrokerMgrZK.getInstance();
	}

}
