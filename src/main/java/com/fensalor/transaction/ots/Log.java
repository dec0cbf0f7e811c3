/*
 * Keeps a transaction log as a ring of page files under logs/tx, plus a cover file holding the
 * head and tail record positions. The constructor replays the chain to find the last intact
 * record, write appends framed records, getLogRecords walks backwards from the tail, and truncate
 * drops pages before a kept record. Opened pages are cached in pageMapping and stay dirty until
 * synced.
 */
package com.fensalor.transaction.ots;

import com.fensalor.server.Config;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.util.Map;
import java.util.Vector;

public class Log {
	/**
	 * Name template whose indexes 5 to 7, the x's, receive the base-36 page digits.
	 */
	private static final char[] Page_FILE_NAME = new char[] { 
		'p', 'a', 'g', 'e', '_', 'x', 'x', 'x', '.', 'l', 'o', 'g'
	};

	private static final int MAX_PAGE_SIZE = 64 * 1024;
	private static final int MAX_RECORD_SIZE = 64 * 1024;
	/**
	 * The cover is written after this many appended records, counted in recordWritten.
	 */
	private static final int COVER_FORCE_INVERVAL = 100;
	final static int WRITE_MODE_FORCE = 0;
	final static int WRITE_MODE_BUFFER = 1;

	private LogCover logCover;
	private FileLogIO coverIO;
	private LogCoverDescriptor coverDesc;
	private Map<Integer, LogPage> pageMapping = Utils.newMap();

	private File txDir;
	private File coverFile;

	private int recordWritten = 0;
	private static StringManager sm = StringManager.getManager();

	/**
	 * With no cover or an empty one the log starts empty; otherwise the chain is replayed from the
	 * stored head and the tail is pulled back to the last record whose header, ending and links
	 * agree.
	 */
	Log() throws LogException {
		txDir = Config.getFile("logs/tx");
		coverFile = new File(txDir, "cover");
		if (!coverFile.exists() || coverFile.length() == 0) {
			coverDesc = new LogCoverDescriptor();
		} else {
			coverIO = new FileLogIO(coverFile, FileLogIO.MODE_COVER);
			byte[] desc = new byte[LogCoverDescriptor.SIZEOF];
			int byteNum = coverIO.fileRead(desc);
			if (byteNum != LogCoverDescriptor.SIZEOF)
				throw new LogException(sm.get("log.corrupt", coverFile));
			coverDesc = new LogCoverDescriptor(desc, 0);
			LSN oldTailLSN = coverDesc.tailLSN;

			LSN lsn = coverDesc.headLSN;
			LogRecordHeader header = null;
			LogRecordEnding ending = null;
			while (true) {
				LogPage logPage = seekLogPage(lsn, 0);
				LogRecordHeader newHeader;
				try {
					newHeader = logPage.readAsRecordHeader();
				} catch (LogException e) {
					// Unreadable header: the tail becomes the previous good record, or the log
					// resets when none was good.
					coverDesc.ascertainLastValidLSN(header);
					break;
				}

				if (header == null) {
					// The head may still link to a truncated predecessor; that link is cleared
					// only in memory.
					if (!newHeader.previousLSN.equals(LSN.ORIGIN)) {
						newHeader.previousLSN = LSN.ORIGIN;
					}
				} else {
					if (!header.currentLSN.equals(newHeader.previousLSN)) {
						coverDesc.ascertainLastValidLSN(header);
						break;
					}
				}

				logPage = seekLogPage(lsn, LogRecordHeader.SIZEOF + newHeader.bodySize);
				LogRecordEnding newEnding;
				try {
					newEnding = logPage.readAsRecordEnding();
				} catch (LogException e) {
					coverDesc.ascertainLastValidLSN(header);
					break;
				}

				if (!newEnding.currentLSN.equals(newHeader.currentLSN)) {
					coverDesc.ascertainLastValidLSN(header);
					break;
				}

				if (ending != null) {
					if (!ending.nextLSN.equals(newEnding.currentLSN)) {
						coverDesc.ascertainLastValidLSN(header);
						break;
					}
				}

				// An ORIGIN forward link ends the chain with this record kept as the tail.
				if (newEnding.nextLSN.equals(LSN.ORIGIN)) {
					coverDesc.ascertainLastValidLSN(newHeader);
					break;
				}

				header = newHeader;
				ending = newEnding;
				lsn = ending.nextLSN;
			}

			if (!oldTailLSN.equals(coverDesc.tailLSN)) {
				coverDesc.toBytes(desc, 0);
				coverIO.fileWrite(desc);
			}
		}
	}

	/**
	 * Appends one framed record and returns its LSN. A record that would cross the page end starts
	 * the next page at offset 0, wrapping modulo TOTAL_PAGES. Force mode syncs dirty pages; the
	 * cover is written when the head was empty and then every COVER_FORCE_INVERVAL records.
	 */
	synchronized LSN write(int writeType, byte[] record, byte recordType) throws LogException {
		int fullRecordSize = LogRecordHeader.SIZEOF + record.length + LogRecordEnding.SIZEOF;
		if (fullRecordSize > MAX_RECORD_SIZE)
			throw new LogException("Record size is larger than MAX_RECORD_SIZE(" + MAX_RECORD_SIZE + ")");

		LogRecordHeader header = new LogRecordHeader();

		LSN nextLSN = coverDesc.getNaturalNextLSN();
		// Example: offset 65000 plus a 600-byte record is 65600, above 65536, so the record moves
		// to (sn + 1, 0).
		if (nextLSN.offset + fullRecordSize > MAX_PAGE_SIZE) {
			LSN newTailNextLSN = new LSN((nextLSN.sn + 1) % LogPage.TOTAL_PAGES, 0);
			byte[] newNextBytes = new byte[LSN.SIZEOF];
			newTailNextLSN.toBytes(newNextBytes, 0);
			if (!coverDesc.tailLSN.isOrigin()) {
				// Overwrites the LSN just past the tail's header and body with the new page start,
				// so replay follows the jump.
				LogPage logPage = seekLogPage(coverDesc.tailLSN, coverDesc.getNextOffsetInTail());
				logPage.fileLogIO.fileWrite(newNextBytes);
				logPage.dirty = true;
			}
			nextLSN = newTailNextLSN;
		}

		LogPage logPage = seekLogPage(nextLSN, 0);
		byte[] bytes = new byte[fullRecordSize];

		header.recordType = recordType;
		header.previousLSN = coverDesc.tailLSN;
		header.currentLSN = nextLSN;
		header.bodySize = record.length;
		header.toBytes(bytes, 0);
		System.arraycopy(record, 0, bytes, LogRecordHeader.SIZEOF, record.length);

		LogRecordEnding ending = new LogRecordEnding();
		ending.currentLSN = nextLSN;
		// Points straight after this record; a later page roll may overwrite it.
		ending.nextLSN = header.getNaturalNextLSN();
		ending.toBytes(bytes, LogRecordHeader.SIZEOF + record.length);

		logPage.fileLogIO.fileWrite(bytes);
		logPage.dirty = true;

		coverDesc.tailLSN = nextLSN;
		boolean coverHeadOrigin = false;
		if (coverDesc.headLSN.equals(LSN.ORIGIN)) {
			coverHeadOrigin = true;
			coverDesc.headLSN = nextLSN;
		}
		coverDesc.tailBodySize = record.length;

		boolean forcePages = writeType == WRITE_MODE_FORCE;
		if (forcePages) {
			forceAllPageFile();
		}

		if (coverHeadOrigin || ++recordWritten >= COVER_FORCE_INVERVAL) {
			forceCoverFile(!forcePages);
			recordWritten = 0;
		}

		return nextLSN;
	}

	private void forceCoverFile() throws LogException {
		forceCoverFile(true);
	}

	/**
	 * Writes the descriptor through coverIO, opening the cover file if the constructor found none;
	 * with forcePages set, dirty pages are synced first.
	 */
	private void forceCoverFile(boolean forcePages) throws LogException {
		if (forcePages) {
			forceAllPageFile();
		}
		if (coverIO == null) {
			coverIO = new FileLogIO(coverFile, FileLogIO.MODE_COVER);
		}
		coverDesc.write(coverIO);
	}

	private void forceAllPageFile() throws LogException {
		for (LogPage page : pageMapping.values()) {
			if (page.dirty) {
				page.fileLogIO.fileSync();
				page.dirty = false;
			}
		}
	}

	/**
	 * Walks backwards through previous links and returns bodies newest first. Normal records are
	 * always kept, rewrite records only once a renew-end has been passed, and the renew-start
	 * before it ends the walk.
	 */
	synchronized Vector<byte[]> getLogRecords() throws LogException {
		if (coverDesc.tailLSN.equals(LSN.ORIGIN))
			return new Vector<byte[]>();

		Vector<byte[]> records = new Vector<byte[]>();
		LSN lsn = coverDesc.tailLSN;
		boolean seenRenewEnd = false;
		while (!lsn.equals(LSN.ORIGIN)) {
			LogPage logPage = seekLogPage(lsn, 0);
			LogRecordHeader header = logPage.readAsRecordHeader();
			byte[][] vector = new byte[2][];
			vector[0] = new byte[header.bodySize];
			vector[1] = new byte[LogRecordEnding.SIZEOF];
			logPage.fileLogIO.readVector(vector);
			LogRecordEnding ending = new LogRecordEnding(vector[1], 0);
			if (!header.currentLSN.equals(ending.currentLSN) || !header.currentLSN.equals(lsn))
				throw new LogException(sm.get("log.corrupt", logPage.logPageFile));
			lsn = header.previousLSN;

			switch (header.recordType) {
			case LogRecordHeader.RECORD_TYPE_NORMAL:
				records.add(vector[0]);
				break;
			case LogRecordHeader.RECORD_TYPE_REWRITE:
				if (seenRenewEnd) {
					records.add(vector[0]);
				}
				break;
			case LogRecordHeader.RECORD_TYPE_RENEW_END:
				seenRenewEnd = true;
				break;
			case LogRecordHeader.RECORD_TYPE_RENEW_START:
				if (seenRenewEnd)
					return records;
				break;
			}
		}
		return records;
	}

	/**
	 * Makes firstReserved the head: its previous link is cleared on disk, the cover is written
	 * without a page sync, then pages from the old head page up to firstReserved's page are
	 * deleted, e.g. head 3 and kept 6 remove 3, 4 and 5.
	 */
	synchronized void truncate(LSN firstReserved) throws LogException {
		int startSn = coverDesc.headLSN.sn;
		coverDesc.headLSN = firstReserved;

		LogPage firstPage = seekLogPage(firstReserved, 0);
		LogRecordHeader header = firstPage.readAsRecordHeader();
		header.previousLSN = LSN.ORIGIN;
		byte[] bytes = new byte[LogRecordHeader.SIZEOF];
		header.toBytes(bytes, 0);
		// Reseek, since reading the header moved the position past it.
		firstPage = seekLogPage(firstReserved, 0);
		firstPage.fileLogIO.fileWrite(bytes);
		firstPage.dirty = true;
		forceCoverFile(false);

		for (int i = startSn; i < firstReserved.sn; i++) {
			LogPage page = pageMapping.get(i);
			page.fileLogIO.fileClose();
			page.logPageFile.delete();
			pageMapping.remove(i);
		}
	}

	/**
	 * Example: page 1000 splits into digits 0, 27 and 28, giving page_0rs.log; larger numbers wrap
	 * modulo TOTAL_PAGES.
	 */
	private static String getPageFileName(int page) {
		char[] buf = Page_FILE_NAME.clone();
		page = page % LogPage.TOTAL_PAGES;
		int quotient = page / LogPage.PAGE_RADIX;
		int lowDigit = page % LogPage.PAGE_RADIX;
		int midDigit = quotient % LogPage.PAGE_RADIX;
		int highDigit = quotient / LogPage.PAGE_RADIX;
		buf[5] = get36num(highDigit);
		buf[6] = get36num(midDigit);
		buf[7] = get36num(lowDigit);
		return new String(buf);
	}

	private static char get36num(int i) {
		if (i < 10) {
			return (char) ('0' + i);
		} else if (i >= 10 && i <= 35) {
			return (char) ('a' + (i - 10));
		} else
			throw new IllegalArgumentException();
	}

	/**
	 * Returns the cached page for lsn.sn, opening it on first use, positioned at lsn.offset plus
	 * extra.
	 */
	private LogPage seekLogPage(LSN lsn, int extra) throws LogException {
		LogPage logPage = pageMapping.get(lsn.sn);
		if (logPage == null) {
			if (!txDir.exists())
				txDir.mkdirs();

			File PageFile = new File(txDir, getPageFileName(lsn.sn));
			logPage = new LogPage(PageFile);
			pageMapping.put(lsn.sn, logPage);
		}

		logPage.fileLogIO.fileSeek(lsn.offset + extra, FileLogIO.SEEK_SET);
		logPage.currentPosition = lsn.offset + extra;
		return logPage;
	}

	/**
	 * Syncs, closes and uncaches every page. Without delete the cover is then written and closed;
	 * with delete the page files and cover file are removed instead.
	 */
	void closeFile(boolean delete) throws LogException {
		for (Map.Entry<Integer, LogPage> entry : pageMapping.entrySet()) {
			Integer key = entry.getKey();
			LogPage page = entry.getValue();
			if (page.dirty) {
				page.fileLogIO.fileSync();
				page.dirty = false;
			}
			page.fileLogIO.fileClose();
			if (delete)
				page.logPageFile.delete();
			pageMapping.remove(key);
		}
		
		if (!delete)
			forceCoverFile();
		if (coverIO != null)
			coverIO.fileClose();
		if (delete)
			coverFile.delete();
	}
}
