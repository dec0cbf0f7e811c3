package com.fensalor.util.broker;

public class BrokerMgrFac {

	private static volatile String extraAtts;

	/**
	 * Keeps the extra attributes of the current authorization settings.
	 */
	public static void setExtraAtts(String atts) {
		extraAtts = atts;
	}

	/**
	 * Whether addresses are to be taken from a broker: the extra attributes carry the flag
	 * "UseBroker".
	 */
	public static boolean useBroker() {
		String atts = extraAtts;
		return atts != null && atts.contains("UseBroker");
	}

	/**
	 * Callers get the ZooKeeper-backed singleton.
	 */
	public static BrokerMgr getInstance() {
		return BrokerMgrZK.getInstance();
	}

}
