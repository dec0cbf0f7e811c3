package com.fensalor.util.broker;

public interface BrokerMgr {

	/**
	 * Returns the chosen broker address for the given host ID, or null when none can be chosen.
	 */
	String getBrokerAddress(String hostID);

	/**
	 * 判断当前对象是否已准备好，可以正常提供服务
	 * 
	 * @return 是否可用
	 */
	boolean isUseable();

	boolean close();

	/**
	 * Gives the manager its settings (BrokerMgrDirect: a comma-separated list of host:port).
	 * Returns whether they were taken; a manager that reads its own settings takes none.
	 */
	default boolean initialize(Object obj) {
		return false;
	}

}
