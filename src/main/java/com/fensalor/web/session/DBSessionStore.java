/*
 * Persists session bytes in Berkeley DB JE using two databases per store name: one with the suffix
 * _data holds the payload, and one with _ts holds the expiry time, both keyed by the same
 * session-id bytes. Stores and removals touch both databases, while loads read only the payload.
 * The expiry sweeps walk the timestamp database and compare each entry with the current time.
 * Timestamps are kept as 8-byte big-endian longs so they round-trip through longToBytes and
 * bytesToLong.
 */
package com.fensalor.web.session;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 使用berkeley DB实现的session存储。
 *
 */
public final class DBSessionStore extends SessionStoreAbstract{
	private Database	sessionDB;
	private Database	timestampDB;
	private Environment dbenv;
	/**
	 * If opening either database fails, close() releases whichever one did open before the error
	 * is rethrown as an IOException; dbenv is kept only after both opened.
	 */
	public DBSessionStore(Environment dbenv,String name)throws IOException{
		try {
			DatabaseConfig dbcfg = new DatabaseConfig();
			dbcfg.setAllowCreate(true);
			sessionDB=dbenv.openDatabase(null, name + "_data", dbcfg);
            dbcfg.setAllowCreate(true);
            timestampDB=dbenv.openDatabase(null, name + "_ts", dbcfg);
            this.dbenv=dbenv;
        } catch (DatabaseException ex) {
        	close();
            throw new IOException(ex.getMessage(), ex);
        }
	}
	public byte[] loadSessionData(String id)
			throws IOException {
		try {
			DatabaseEntry key=getKeyBytes(id);
			DatabaseEntry value=new DatabaseEntry();
			// Any status other than SUCCESS, such as a missing key, is reported as null rather
			// than an exception.
			if(sessionDB.get(null, key, value, LockMode.DEFAULT)!=OperationStatus.SUCCESS){
				return null;
			}
			return value.getData();
		} catch (DatabaseException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}
	public void storeSessionData(String id, long expiryTime, byte[] data)
			throws IOException {
		try {
			DatabaseEntry key=getKeyBytes(id);
			DatabaseEntry value=new DatabaseEntry(data);
			sessionDB.put(null, key,value);			
			// expiryTime is an absolute time in milliseconds, compared against
			// System.currentTimeMillis by the sweeps below.
			DatabaseEntry ts=new DatabaseEntry(longToBytes(expiryTime));
			timestampDB.put(null, key, ts);
		} catch (DatabaseException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
		
	}
	public void removeSessionData(String id) throws IOException {
		try {
			DatabaseEntry key=getKeyBytes(id);
			sessionDB.delete(null, key);
			timestampDB.delete(null, key);
		} catch (DatabaseException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
		
	}
	public void removeExpiredSessions() throws IOException {
		try {
			long time=System.currentTimeMillis();
			Cursor cursor=timestampDB.openCursor(null, null);
			DatabaseEntry key=new DatabaseEntry();
			DatabaseEntry value=new DatabaseEntry();
			// Deletes the data entry by the timestamp's key, then removes the timestamp through
			// the cursor so the walk continues from the current position.
			while(cursor.getNext(key, value, LockMode.DEFAULT)==OperationStatus.SUCCESS){
				long ts=bytesToLong(value.getData());
				if(ts<time){
					sessionDB.delete(null, key);
					cursor.delete();
				}
			}
			cursor.close();

		} catch (DatabaseException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
	}
	public void close() throws IOException {
		try {
			if (sessionDB!=null){
				sessionDB.close();
			}
			if(timestampDB!=null){
				timestampDB.close();
			}
		} catch (DatabaseException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
	}
	/**
	 * Uses the String.getBytes overload that keeps only the low 8 bits of each char, giving one
	 * byte per char: "ab" becomes {0x61, 0x62}.
	 */
	private static DatabaseEntry getKeyBytes(String id) {
		int length = id.length();
		byte[] keyBytes = new byte[length];
		id.getBytes(0, length, keyBytes, 0);
		return new DatabaseEntry(keyBytes);
	}
	/**
	 * Big-endian encoding, most significant byte first: 258 becomes {0,0,0,0,0,0,1,2}.
	 */
	private static final byte[] longToBytes(long x) {
		 byte[] b = new byte[8];
		    b[0] = (byte) (x >>> 56);
		    b[1] = (byte) (x >>> 48);
		    b[2] = (byte) (x >>> 40);
		    b[3] = (byte) (x >>> 32);
		    b[4] = (byte) (x >>> 24);
		    b[5] = (byte) (x >>> 16);
		    b[6] = (byte) (x >>>  8);
		    b[7] = (byte) (x >>>  0);
		    return b;
	 }
	/**
	 * Inverse of longToBytes; masking each byte with 0xff stops sign extension, so a stored byte
	 * 0x80 adds 128 rather than -128. The array needs at least 8 bytes.
	 */
	private static final long bytesToLong(byte[] b) {
		    return    (((long)b[0] & 0xff) << 56) +
		    		  (((long)b[1] & 0xff) << 48) +
		    		  (((long)b[2] & 0xff) << 40) +
		    		  (((long)b[3] & 0xff) << 32) +
		    		  (((long)b[4] & 0xff) << 24) +
		    		  (((long)b[5] & 0xff) << 16) +
		    		  (((long)b[6] & 0xff) << 8) +
		    		  (((long)b[7] & 0xff) << 0);
		 }

    @Override
    public List<String> computeExpiredSessions() throws IOException {
        List<String> computeList = new ArrayList<String>();
        try {
            long time = System.currentTimeMillis();
            Cursor cursor = timestampDB.openCursor(null, null);
            DatabaseEntry key = new DatabaseEntry();
            DatabaseEntry value = new DatabaseEntry();
            while (cursor.getNext(key, value, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                long ts = bytesToLong(value.getData());
                if (ts < time) {
                    computeList.add(new String(key.getData()));
                }
            }
            cursor.close();

        } catch (DatabaseException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        return computeList;
    }
    /**
     * Runs JE log cleaning, then compression, then a sync that writes the environment's changes to
     * disk.
     */
    public void refresh() throws IOException {
		try {
			dbenv.cleanLog();
			dbenv.compress();
			dbenv.sync();
		} catch (DatabaseException ex) {
			throw new IOException("refresh the session store error!!", ex);
		}
	}
    /**
     * Always returns the empty set, whatever the databases hold.
     */
    public Collection<String> findAllSessions(){
        return Collections.EMPTY_SET;
    }
    
}
