/*
 * Header of one log entry: a record type byte, the previous and current LSNs and a four-byte body
 * size, in SIZEOF bytes.
 */
package com.fensalor.transaction.ots;

public class LogRecordHeader {
	static final int SIZEOF = 21;
	static final byte RECORD_TYPE_NORMAL = 0;
	static final byte RECORD_TYPE_REWRITE = 1;
	static final byte RECORD_TYPE_RENEW_START = 2;
	static final byte RECORD_TYPE_RENEW_END = 3;
	LSN previousLSN;
	LSN currentLSN;
	int bodySize;
	byte recordType = RECORD_TYPE_NORMAL;

	LogRecordHeader() {
	}

	LogRecordHeader(byte[] bytes, int index) {
		this.recordType = bytes[index++];
		this.previousLSN = new LSN(bytes, index);
		index += LSN.SIZEOF;
		this.currentLSN = new LSN(bytes, index);
		index += LSN.SIZEOF;
		// The body size is little-endian, lowest byte first, matching toBytes.
		this.bodySize = bytes[index++] & 255 | (bytes[index++] & 255) << 8 | (bytes[index++] & 255) << 16
				| (bytes[index++] & 255) << 24;
	}

	int toBytes(byte[] bytes, int index) {
		bytes[index++] = this.recordType;
		index += this.previousLSN.toBytes(bytes, index);
		index += this.currentLSN.toBytes(bytes, index);
		bytes[index++] = (byte) this.bodySize;
		bytes[index++] = (byte) (this.bodySize >> 8);
		bytes[index++] = (byte) (this.bodySize >> 16);
		bytes[index++] = (byte) (this.bodySize >> 24);
		return SIZEOF;
	}

	/**
	 * The next entry follows header, body and ending under the same sequence number: with offset
	 * 100 and a 50-byte body it starts at 100+21+50+16 = 187.
	 */
	LSN getNaturalNextLSN() {
		return new LSN(this.currentLSN.sn, this.currentLSN.offset + SIZEOF + this.bodySize + LogRecordEnding.SIZEOF);
	}
}
