/*
 * Holds the cover's head LSN, tail LSN and tail body size, converts them to and from a 20-byte
 * form with the size stored least significant byte first, and derives where the next record goes.
 */
package com.fensalor.transaction.ots;

public class LogCoverDescriptor {
	static final int SIZEOF = 20;
	LSN headLSN;
	LSN tailLSN;
	
	int tailBodySize;	// 最后一条日志记录的实体长度
	
	LogCoverDescriptor() {
		reset();
	}
	
	LogCoverDescriptor(byte[] bytes, int index) {
		headLSN = new LSN(bytes, index);
		index += LSN.SIZEOF;
		tailLSN = new LSN(bytes, index);
		index += LSN.SIZEOF;
		tailBodySize = (bytes[index++] & 0xff) | ((bytes[index++] & 0xff) << 8)| ((bytes[index++] & 0xff) << 16)
				| ((bytes[index++] & 0xff) << 24);
	}
	
	int toBytes(byte[] bytes, int index) {
		index += headLSN.toBytes(bytes, index);
		index += tailLSN.toBytes(bytes, index);
		bytes[index++] = (byte) tailBodySize;
		bytes[index++] = (byte) (tailBodySize >> 8);
		bytes[index++] = (byte) (tailBodySize >> 16);
		bytes[index++] = (byte) (tailBodySize >> 24);
		return SIZEOF;
	}
	
	void reset() {
		headLSN = LSN.ORIGIN;
		tailLSN = LSN.ORIGIN;
		tailBodySize = 0;
	}
	
	/**
	 * A null header means no record survived, so head and tail both return to ORIGIN.
	 */
	void ascertainLastValidLSN(LogRecordHeader lastValidHeader) {
		if (lastValidHeader != null) {
			tailLSN = lastValidHeader.currentLSN;
			tailBodySize = lastValidHeader.bodySize;
		} else {
			reset();
		}
	}
	
	/**
	 * An empty log starts at LSN.FIRST; otherwise at the offset right after the tail's header,
	 * body and ending.
	 */
	LSN getNaturalNextLSN() {
		if (tailLSN.equals(LSN.ORIGIN))
			return LSN.FIRST;
		return new LSN(tailLSN.sn, tailLSN.offset + LogRecordHeader.SIZEOF + tailBodySize + LogRecordEnding.SIZEOF);
	}
	
	/**
	 * Relative to the tail record's start; seekLogPage adds the tail offset.
	 */
	int getNextOffsetInTail() {
		return LogRecordHeader.SIZEOF + tailBodySize + LSN.SIZEOF; 
	}
	
	/**
	 * Always overwrites the start of the cover file.
	 */
	void write(FileLogIO io) throws LogException {
		byte[] bytes = new byte[SIZEOF];
		toBytes(bytes, 0);
		io.fileSeek(0L, FileLogIO.SEEK_SET);
		io.fileWrite(bytes);
	}
}
