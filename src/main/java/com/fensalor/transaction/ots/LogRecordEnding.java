/*
 * Trailer of a log entry: the entry's own LSN and the next entry's LSN, two LSNs in SIZEOF bytes;
 * a new one points next at LSN.ORIGIN.
 */
package com.fensalor.transaction.ots;

public class LogRecordEnding {
	static final int SIZEOF = 16;
	LSN currentLSN;
	LSN nextLSN;

	LogRecordEnding() {
		this.nextLSN = LSN.ORIGIN;
	}

	LogRecordEnding(byte[] bytes, int index) {
		this.currentLSN = new LSN(bytes, index);
		this.nextLSN = new LSN(bytes, index + LSN.SIZEOF);
	}

	int toBytes(byte[] bytes, int index) {
		index += this.currentLSN.toBytes(bytes, index);
		index += this.nextLSN.toBytes(bytes, index);
		return SIZEOF;
	}
}
