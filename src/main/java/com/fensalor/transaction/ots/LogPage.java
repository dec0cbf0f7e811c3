/*
 * Wraps one page file opened through FileLogIO, read-write unless readOnly is set, and reads
 * record headers and endings at the current file position, treating a short read as corruption.
 * Log sets currentPosition on each seek and dirty on each write, clearing dirty after a sync.
 */
package com.fensalor.transaction.ots;

import com.fensalor.util.StringManager;

import java.io.File;

/**
 * logs/tx/page_???.log日志页文件
 */
public class LogPage {
	/** 页文件的模数 */
	static final int PAGE_RADIX = 36;

	/** 页文件的个数 */
	static final int TOTAL_PAGES = PAGE_RADIX * PAGE_RADIX * PAGE_RADIX;

	int currentPosition = 0;
	FileLogIO fileLogIO;
	File logPageFile;

	boolean dirty = false;

	private static StringManager sm = StringManager.getManager();

	LogPage(File pageFile) throws LogException {
		this(pageFile, false);
	}

	LogPage(File pageFile, boolean readOnly) throws LogException {
		logPageFile = pageFile;
		fileLogIO = new FileLogIO(pageFile, readOnly ? FileLogIO.MODE_READ : FileLogIO.MODE_READ_WRITE);
	}

	/**
	 * Reads wherever the last seek left the file, so callers seek first.
	 */
	LogRecordHeader readAsRecordHeader() throws LogException {
		byte[] bytes = new byte[LogRecordHeader.SIZEOF];
		int byteNum = fileLogIO.fileRead(bytes);
		if (byteNum < LogRecordHeader.SIZEOF)
			throw new LogException(sm.get("log.corrupt", logPageFile));
		return new LogRecordHeader(bytes, 0);
	}

	LogRecordEnding readAsRecordEnding() throws LogException {
		byte[] bytes = new byte[LogRecordEnding.SIZEOF];
		int byteNum = fileLogIO.fileRead(bytes);
		if (byteNum < LogRecordEnding.SIZEOF)
			throw new LogException(sm.get("log.corrupt", logPageFile));
		return new LogRecordEnding(bytes, 0);
	}
}
