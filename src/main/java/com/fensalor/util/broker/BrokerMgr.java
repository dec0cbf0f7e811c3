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

}
