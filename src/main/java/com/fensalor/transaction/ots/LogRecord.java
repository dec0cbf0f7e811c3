/*
 * Keeps the log data of one transaction, keyed by its XID, as named parts that each hold byte
 * arrays and stringified CORBA object references, and persists it through one Log shared by all
 * records. Items added since the last write stay pending until write marshals them and moves them
 * to the written lists, so a normal log entry carries only new items while a rewrite carries
 * everything. A static registry of active records feeds recovery through readAllRecords and log
 * compaction through renew, which removeLog starts after enough removals. cleanup waits for any
 * renew, then closes the log file.
 */
package com.fensalor.transaction.ots;

import com.fensalor.corba.ORBManager;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;

public class LogRecord {
	public static final String PART_TxStatus = "ST";
	public static final String PART_heuristic = "HR";
	public static final String PART_superior = "SU";
	public static final String PART_resource = "RE";
	private XID xid;
	/**
	 * One RecordPart per name, created on the first add or get for that name; marshal and
	 * unmarshal walk this map.
	 */
	private Map<String, RecordPart> partMapping = Utils.newMap();
	/**
	 * Set once the record has reached the log, either by write or by unmarshal; only then can
	 * requireRewrite ask for a full rewrite.
	 */
	private boolean writeDone = false;
	private boolean rewriteRequired = false;
	private static boolean renewInProgress = false;
	private static int renewTrigger = 100;
	private static int logCnt = 0;
	private static Log log;
	/**
	 * Registry of records by XID: addLog puts, removeLog removes, and renew and readAllRecords
	 * start from copies of it.
	 */
	private static HashMap<XID, LogRecord> activeLogRecords = new HashMap<XID, LogRecord>();
	/**
	 * Snapshot that renew walks; removeLog maps a removed XID to null here so that renew skips it.
	 */
	private static HashMap<XID, LogRecord> renewLogRecords = new HashMap<XID, LogRecord>();
	static Logger logger = Logger.getLogger("service.Transaction");

	LogRecord() throws LogException {
	}

	public XID getXid() {
		return this.xid;
	}

	public void setXid(XID xid) {
		this.xid = xid;
	}

	public void addData(String partName, byte[] data) {
		RecordPart part = this.partMapping.get(partName);
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			this.partMapping.put(partName, part);
		}

		byte[] dataCopy = new byte[data.length];
		System.arraycopy(data, 0, dataCopy, 0, data.length);
		if (part.unpermData == null) {
			part.unpermData = Utils.newList(4);
		}

		part.unpermData.add(dataCopy);
		part.unpermEmpty = false;
	}

	public void addObject(String partName, org.omg.CORBA.Object object) {
		RecordPart part = this.partMapping.get(partName);
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			this.partMapping.put(partName, part);
		}

		// Stored in the ORB's string form, which marshal can write and getObjects turns back into
		// an object.
		String objRef = ORBManager.getORB().object_to_string(object);
		if (part.unpermObjects == null) {
			part.unpermObjects = Utils.newList(4);
		}

		part.unpermObjects.add(objRef);
		part.unpermEmpty = false;
	}

	/**
	 * Returns pending items first, then written ones, in a new list that holds the stored arrays
	 * themselves. An unknown name still gets an empty part, which marshal then counts.
	 */
	public List<byte[]> getData(String partName) {
		RecordPart part = this.partMapping.get(partName);
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			this.partMapping.put(partName, part);
		}

		List<byte[]> allData = new ArrayList<byte[]>();
		if (part.unpermData != null) {
			allData.addAll(part.unpermData);
		}

		if (part.permData != null) {
			allData.addAll(part.permData);
		}

		return allData;
	}

	public List<org.omg.CORBA.Object> getObjects(String partName) {
		RecordPart part = this.partMapping.get(partName);
		if (part == null) {
			part = new RecordPart();
			part.partName = partName;
			this.partMapping.put(partName, part);
		}

		List<org.omg.CORBA.Object> allObjects = new ArrayList<org.omg.CORBA.Object>();
		ORB orb = ORBManager.getORB();
		if (part.unpermObjects != null) {
			Iterator<String> iterator = part.unpermObjects.iterator();

			while (iterator.hasNext()) {
				String ref = iterator.next();
				org.omg.CORBA.Object obj = orb.string_to_object(ref);
				allObjects.add(obj);
			}
		}

		if (part.permObjects != null) {
			Iterator<String> iterator = part.permObjects.iterator();

			while (iterator.hasNext()) {
				String ref = iterator.next();
				org.omg.CORBA.Object obj = orb.string_to_object(ref);
				allObjects.add(obj);
			}
		}

		return allObjects;
	}

	/**
	 * Has effect only on a record that was already written; a record never written keeps the flag
	 * false, so renew's rewrite call leaves it alone.
	 */
	private synchronized void requireRewrite() {
		if (this.writeDone) {
			this.rewriteRequired = true;
		}

	}

	void write(boolean force) {
		try {
			if (log == null) {
				log = new Log();
			}

			// force picks WRITE_MODE_FORCE over buffering; a pending rewrite marks the entry
			// RECORD_TYPE_REWRITE, and marshal reads the same flag to decide whether written items
			// go in too.
			log.write(force ? Log.WRITE_MODE_FORCE : Log.WRITE_MODE_BUFFER, marshal(), this.rewriteRequired ? LogRecordHeader.RECORD_TYPE_REWRITE : LogRecordHeader.RECORD_TYPE_NORMAL);
			this.rewriteRequired = false;
			this.writeDone = true;
		} catch (Exception e) {
			INTERNAL ex = new INTERNAL(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	void rewrite(boolean force) {
		if (this.rewriteRequired) {
			this.write(force);
		}

	}

	static synchronized Collection<LogRecord> readAllRecords() {
		// Starting from a copy of the registry lets log entries of records already in memory merge
		// into those objects instead of creating duplicates.
		Hashtable<XID, LogRecord> records = new Hashtable<XID, LogRecord>(activeLogRecords);

		try {
			if (log == null) {
				log = new Log();
			}

			Vector<byte[]> logBytes = log.getLogRecords();
			Iterator<byte[]> iterator = logBytes.iterator();

			while (iterator.hasNext()) {
				byte[] bytes = iterator.next();
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				// Each entry starts with a two-byte XID length and the XID bytes, as marshal wrote
				// them; the parts follow.
				int length = dis.readShort();
				byte[] newxidBytes = new byte[length];
				dis.read(newxidBytes);
				XID newxid = XID.importXid(newxidBytes);
				LogRecord logRecord = records.get(newxid);
				if (logRecord == null) {
					logRecord = new LogRecord();
					logRecord.setXid(newxid);
					addLog(logRecord);
					records.put(newxid, logRecord);
				}

				// unmarshal appends, so several entries for one XID add up in the same record.
				logRecord.unmarshal(dis);
			}
		} catch (LogException e) {
			INTERNAL ex = new INTERNAL(e.getMessage());
			ex.initCause(e);
			throw ex;
		} catch (IOException e) {
			INTERNAL ex1 = new INTERNAL(e.getMessage());
			ex1.initCause(e);
			throw ex1;
		}

		return records.values();
	}

	public static synchronized void addLog(LogRecord logRecord) {
		activeLogRecords.put(logRecord.getXid(), logRecord);
	}

	/**
	 * Entry layout: two-byte XID length, XID, two-byte part count, then per part either a lone
	 * zero or the name length and name, object count, data count, each object as length plus
	 * characters and each data item as length plus bytes. Example: a normal write of part RE with
	 * one new three-byte item and no objects gives 2, R, E, 0, 1, 3 and the three bytes.
	 */
	private synchronized byte[] marshal() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] xidBytes = this.xid.toBytes();
		dos.writeShort(xidBytes.length);
		dos.write(xidBytes);
		// The count includes parts with nothing to write, since each of those still emits a zero
		// short, which unmarshal skips.
		int partCnt = this.partMapping.size();
		dos.writeShort(partCnt);
		Iterator<RecordPart> partIterator = this.partMapping.values().iterator();

		while (true) {
			while (partIterator.hasNext()) {
				RecordPart part = partIterator.next();
				// A part is written when it has pending items, or, during a rewrite, when it has
				// written ones.
				if (!part.unpermEmpty || this.rewriteRequired && !part.permEmpty) {
					dos.writeShort(part.partName.length());
					dos.writeBytes(part.partName);
					int unpermObjectsSize = 0;
					int permObjectsSize = 0;
					if (part.unpermObjects != null) {
						unpermObjectsSize = part.unpermObjects.size();
					}

					if (this.rewriteRequired && part.permObjects != null) {
						permObjectsSize = part.permObjects.size();
					}

					dos.writeShort(unpermObjectsSize + permObjectsSize);
					int unpermDataSize = 0;
					int permDataSize = 0;
					if (part.unpermData != null) {
						unpermDataSize = part.unpermData.size();
					}

					if (this.rewriteRequired && part.permData != null) {
						permDataSize = part.permData.size();
					}

					dos.writeShort(unpermDataSize + permDataSize);

					int i;
					// Written objects go out before pending ones, so a rewrite keeps the order in
					// which items were first logged.
					for (i = 0; i < permObjectsSize; ++i) {
						String permObject = part.permObjects.get(i);
						dos.writeShort(permObject.length());
						dos.writeBytes(permObject);
					}

					if (part.unpermObjects != null) {
						Iterator<String> objectIterator = part.unpermObjects.iterator();

						while (objectIterator.hasNext()) {
							String unpermObject = objectIterator.next();
							dos.writeShort(unpermObject.length());
							dos.writeBytes(unpermObject);
							if (part.permObjects == null) {
								part.permObjects = Utils.newList(unpermObjectsSize);
							}

							// Each pending item moves to the written list once marshalled, which
							// is what makes the next normal entry incremental.
							part.permObjects.add(unpermObject);
						}

						part.unpermObjects.clear();
					}

					for (i = 0; i < permDataSize; ++i) {
						byte[] permData = part.permData.get(i);
						dos.writeShort(permData.length);
						dos.write(permData);
					}

					if (part.unpermData != null) {
						Iterator<byte[]> dataIterator = part.unpermData.iterator();

						while (dataIterator.hasNext()) {
							byte[] unpermData = dataIterator.next();
							dos.writeShort(unpermData.length);
							dos.write(unpermData);
							if (part.permData == null) {
								part.permData = Utils.newList(unpermDataSize);
							}

							part.permData.add(unpermData);
						}

						part.unpermData.clear();
					}

					part.unpermEmpty = true;
					part.permEmpty = false;
					continue;
				}

				dos.writeShort(0);
			}

			return baos.toByteArray();
		}
	}

	/**
	 * Reads what marshal wrote after the XID, adding every object and data item to the written
	 * lists and nothing to the pending ones.
	 */
	private synchronized void unmarshal(DataInputStream dis) throws IOException {
		int partCnt = dis.readShort();

		for (int i = 0; i < partCnt; ++i) {
			int nameLength = dis.readShort();
			if (nameLength != 0) {
				byte[] nameBytes = new byte[nameLength];
				dis.read(nameBytes);
				String partName = new String(nameBytes);
				RecordPart part = this.partMapping.get(partName);

				if (part == null) {
					part = new RecordPart();
					part.partName = partName;
					this.partMapping.put(partName, part);
				}

				int objectsSize = dis.readShort();
				int dataSize = dis.readShort();
				int j;
				String objRef;
				byte[] dataBytes;
				if (objectsSize > 0) {
					if (part.permObjects == null) {
						part.permObjects = Utils.newList();
					}

					for (j = 0; j < objectsSize; ++j) {
						int objectLen = dis.readShort();
						byte[] objBytes = new byte[objectLen];
						dis.read(objBytes);
						objRef = new String(objBytes);
						part.permObjects.add(objRef);
					}

					part.permEmpty = false;
				}

				if (dataSize > 0) {
					if (part.permData == null) {
						part.permData = Utils.newList();
					}

					for (j = 0; j < dataSize; ++j) {
						int dataLen = dis.readShort();
						dataBytes = new byte[dataLen];
						dis.read(dataBytes);
						part.permData.add(dataBytes);
					}

					part.permEmpty = false;
				}
			}
		}

		// Records loaded from the log count as written, so renew can rewrite them and removeLog
		// counts their removal.
		this.writeDone = true;
	}

	/**
	 * Compacts the log: between start and end marker entries it rewrites in full, buffered, every
	 * registered record already written, then truncates the log at the start marker's LSN. A
	 * caller arriving while one runs returns at once.
	 */
	static void renew() {
		synchronized (LogRecord.class) {
			if (renewInProgress) {
				return;
			}

			renewInProgress = true;
		}

		try {
			byte[] startBytes = new byte[] { 114, 101, 110, 101, 119, 115, 116, 97, 114, 116 };
			LSN startLsn = log.write(Log.WRITE_MODE_BUFFER, startBytes, LogRecordHeader.RECORD_TYPE_RENEW_START);
			synchronized (LogRecord.class) {
				// Copied under the lock, so records added later are not rewritten in this pass.
				renewLogRecords = new HashMap<XID, LogRecord>(activeLogRecords);
			}

			Set<XID> keySet = renewLogRecords.keySet();
			Iterator<XID> iterator = keySet.iterator();

			while (iterator.hasNext()) {
				XID xid = iterator.next();
				synchronized (LogRecord.class) {
					LogRecord rec = renewLogRecords.get(xid);
					// Null when removeLog took the record out after the snapshot was made.
					if (rec != null) {
						rec.requireRewrite();
						rec.rewrite(false);
					}
				}
			}

			byte[] endBytes = new byte[] { 114, 101, 110, 101, 119, 101, 110, 100 };
			log.write(Log.WRITE_MODE_BUFFER, endBytes, LogRecordHeader.RECORD_TYPE_RENEW_END);
			log.truncate(startLsn);
			renewLogRecords = null;
		} catch (LogException e) {
			INTERNAL ex = new INTERNAL(e.getMessage());
			ex.initCause(e);
			throw ex;
		} finally {
			synchronized (LogRecord.class) {
				renewInProgress = false;
				LogRecord.class.notify();
			}
		}

	}

	/**
	 * Waits for a running renew, then closes the log file, deleting it only when no record is
	 * active; otherwise the registry is emptied and the file kept.
	 */
	static synchronized void cleanup() throws LogException {
		while (renewInProgress) {
			try {
				LogRecord.class.wait();
			} catch (InterruptedException e) {
				logger.debug("Waiting renew to end is interrupted in cleanup", e);
				break;
			}
		}

		boolean deleteFile = false;
		if (activeLogRecords.size() == 0) {
			deleteFile = true;
		} else {
			activeLogRecords.clear();
		}

		if (log != null) {
			log.closeFile(deleteFile);
		}

	}

	/**
	 * Removing a written record advances logCnt; at renewTrigger, 100, renew runs here while this
	 * thread still holds the class lock, and the count restarts at zero.
	 */
	static synchronized void removeLog(XID xid) {
		LogRecord rec = activeLogRecords.remove(xid);
		if (rec != null) {
			if (renewInProgress && renewLogRecords != null) {
				renewLogRecords.put(xid, null);
			}

			if (rec.writeDone) {
				++logCnt;
			}
		}

		if (logCnt >= renewTrigger) {
			renew();
			logCnt = 0;
		}

	}
}
