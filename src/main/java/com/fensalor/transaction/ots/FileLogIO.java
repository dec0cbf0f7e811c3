package com.fensalor.transaction.ots;

import com.fensalor.util.StringManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File access of the transaction log. Mode 1 opens read-only, 2 read-write, and 10 read-write with
 * every write reaching the disk at once (the cover file, which is never synced explicitly).
 */
public class FileLogIO {
	static final int MODE_READ = 1;
	static final int MODE_READ_WRITE = 2;
	static final int MODE_COVER = 10;
	/** fileSeek origin: the start of the file. */
	static final int SEEK_SET = 1;

	private File file;
	private RandomAccessFile raf;

	private static StringManager sm = StringManager.getManager();

	FileLogIO(File file, int mode) throws LogException {
		this.file = file;
		String rafMode;
		switch (mode) {
		case MODE_READ:
			rafMode = "r";
			break;
		case MODE_READ_WRITE:
			rafMode = "rw";
			break;
		case MODE_COVER:
			// "rwd" makes each write of content reach the device before returning. Metadata such
			// as timestamps is not forced.
			rafMode = "rwd";
			break;
		default:
			throw new IllegalArgumentException("mode " + mode);
		}
		try {
			raf = new RandomAccessFile(file, rafMode);
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads until the buffer is full or the file ends; returns the number of bytes read.
	 */
	int fileRead(byte[] bytes) throws LogException {
		int total = 0;
		try {
			while (total < bytes.length) {
				// read may return fewer bytes than asked, hence the loop. A negative count means
				// end of file.
				int n = raf.read(bytes, total, bytes.length - total);
				if (n < 0)
					break;
				total += n;
			}
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
		return total;
	}

	/**
	 * Fills each buffer in turn from the current position.
	 */
	void readVector(byte[][] vector) throws LogException {
		for (byte[] bytes : vector) {
			// A short read means the file ends inside the expected data, which is reported as a
			// corrupt log.
			if (fileRead(bytes) != bytes.length)
				throw new LogException(sm.get("log.corrupt", file));
		}
	}

	void fileWrite(byte[] bytes) throws LogException {
		try {
			raf.write(bytes);
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	void fileSeek(long pos, int origin) throws LogException {
		// Only absolute positions from the start of the file are supported.
		if (origin != SEEK_SET)
			throw new IllegalArgumentException("origin " + origin);
		try {
			raf.seek(pos);
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	void fileSync() throws LogException {
		try {
			// Forces content and metadata of this file to the device.
			raf.getFD().sync();
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}

	void fileClose() throws LogException {
		try {
			raf.close();
		} catch (IOException e) {
			throw new LogException(file + ": " + e.getMessage(), e);
		}
	}
}
