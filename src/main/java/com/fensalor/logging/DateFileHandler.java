/*
 * Writes log records to a file whose name carries the open time, switching to a new file when the
 * calendar period of the rotate policy changes or, in non-strict mode, when a byte limit is
 * reached. publish only queues records; a daemon pump thread writes them in batches, flushes, and
 * checks canRotate after each batch. openFile records the open time, builds the name in generate
 * (which may also delete older dated files) and opens the file through a byte-counting stream that
 * canRotate reads. rotate closes the stream and runs openFile again.
 */
package com.fensalor.logging;

import com.fensalor.server.VMOptions;
import com.fensalor.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;
import java.util.regex.Pattern;

public class DateFileHandler extends StreamHandler {
	/**
	 * Byte counter wrapped around the current file; canRotate compares its total with limit.
	 */
	private MeteredOutputStream meter;
	private File thefile;
	private String path;
	private String homedir;
	private String strict;
	private String fileName;
	private String rotatePolicy;
	/**
	 * limit is a byte threshold honoured only in non-strict mode, 0 turning it off; count is how
	 * many dated files generate keeps, 0 turning deletion off.
	 */
	private int limit, count;
	/**
	 * Open time of the current file: generate formats it into the name and canRotate compares its
	 * fields with the clock.
	 */
	private Calendar logCalendar;
	private BlockingQueue<java.util.logging.LogRecord> pendingRecords =
		Utils.newBlockingQueue(Integer.getInteger("fensalor.log.blocking.queueSize", 5000));
	private int flushFrequency = 100;
	private Thread pump;
	private static final String DOMAIN_HOME_KEY = "com.fensalor.domain.home";
	private static final String ROTATEPOLICY_DATE = "date";
	private static final String ROTATEPOLICY_HOUR = "hour";
	private static final String ROTATEPOLICY_MIN = "minute";
	
	public DateFileHandler () throws IOException, SecurityException {
        LogManager manager = LogManager.getLogManager();

        manager.checkAccess();
        	
       	// Read before configure, because the default path is built from it.
       	homedir = System.getProperty(DOMAIN_HOME_KEY);
        configure();
        openFile();
	}

	public DateFileHandler (String fileName, int limit) throws IOException, SecurityException {
		LogManager manager = LogManager.getLogManager();
		manager.checkAccess();
		
		homedir = System.getProperty(DOMAIN_HOME_KEY);
		configure();
		// Assigned after configure so the arguments win over the property values, and before
		// openFile, which names the file from them.
		this.fileName = fileName;
		this.limit = limit;
		openFile ();
	}

	private void open (File file) throws IOException {
		FileOutputStream fout = new FileOutputStream(file.toString(), true);
		int len = 0;
		// Starting the meter at the existing length makes the size limit cover the whole file,
		// including what earlier runs appended.
		if (file.exists())
			len = (int)file.length();
		meter = new MeteredOutputStream(new BufferedOutputStream(fout), len);
		setOutputStream(meter);
	}
	
	// private method to configure a FileHandler from LogManager
	// properties and/or default values.
	private void configure () {
		LogManager manager = LogManager.getLogManager();
		String cname = DateFileHandler.class.getName();

		count = manager.getIntProperty(cname + ".count", 0);
		strict = manager.getStringProperty(cname + ".strict", "true");
		fileName = manager.getStringProperty(cname + ".fileName", "fensalor.log");
		path = manager.getStringProperty(cname + ".path", homedir + "/logs/");
		rotatePolicy = manager.getStringProperty(cname + ".rotatePolicy", ROTATEPOLICY_DATE);
		limit = manager.getIntProperty(cname + ".limit", 0);		
		setLevel(manager.getLevelProperty(cname + ".level", Level.ALL));
		setFilter(manager.getFilterProperty(cname + ".filter", null));
		setFormatter(manager.getFormatterProperty(cname + ".formatter", new XMLFormatter()));
		try {
			setEncoding(manager.getStringProperty(cname + ".encoding", null));
		} catch (Exception ex) {
			try {
				setEncoding(null);
			} catch (Exception ex2) {
				// doing a setEncoding with null should always work.
			}
		}
		flushFrequency = manager.getIntProperty(cname +".flushFrequency", 100);
		initializePump();
	}
	
	void initializePump () {
		pump = new Thread() {

			@Override
			public void run () {
				try {
					while (true) {
						log ();
					}
				} catch (Exception e) {
					return;
				}
			}
		};
		
		pump.setName(DateFileHandler.class.getSimpleName() + "-Log");
		pump.setDaemon(true);
		pump.start();
	}
	
	/**
	 * Takes one record with a blocking wait, drains up to flushFrequency more, writes and flushes
	 * them, then rotates if due, so rotation is only considered between batches.
	 */
	public void log() {
		try {
			java.util.logging.LogRecord record = pendingRecords.take();
			super.publish(record);	
		} catch (InterruptedException ex) {
			return;
		}
		Vector<java.util.logging.LogRecord> v = new Vector<java.util.logging.LogRecord>();
		int msgs = pendingRecords.drainTo(v, flushFrequency);
		for (int j = 0; j < msgs; j++) {
			super.publish (v.get(j));
		}
		flush ();
		/*
		 * Rotate the logging-file in a privileged block.
		 */
		if (canRotate()) {
			// doPrivileged runs rotate with this class's own permissions, so creating, deleting
			// and opening files does not depend on what else is on the stack.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					rotate ();
					return null;
				}
			});
		}
	}
	
    private void openFile() throws IOException {
        LogManager manager = LogManager.getLogManager();

        manager.checkAccess();

        // Captures any error reported while the new stream is installed so it can be rethrown
        // below to the constructor or rotate; only after success does a plain ErrorManager replace
        // it.
        InitializationErrorManager em = new InitializationErrorManager();
        setErrorManager(em);
        
        // This instant fixes both the date in the new name and the reference point for time-based
        // rotation.
        logCalendar = Calendar.getInstance();
        thefile = generate();
        open(thefile);

        Exception ex = em.lastException;
        if (ex != null) {
	    if (ex instanceof IOException) {
		throw (IOException) ex;
	    } else if (ex instanceof SecurityException) {
	    	throw (SecurityException) ex;
	    } else {
	    	throw new IOException("Exception: " + ex);
	    } 
        }
        setErrorManager(new ErrorManager());
    }
    
    private File generate() throws IOException {
    	File file = null;
    	
    	Date date = new Date (logCalendar.getTimeInMillis());
    	final String prefix;
    	final String suffix;
    	String name;
    	final SimpleDateFormat dateFormat = getDateFormat();

    	if (fileName == null) {
    		fileName = "fensalor.log";
    	} else {
    		// A name with a directory part moves the path: "logs/app.log" leaves fileName
    		// "app.log" and path the absolute form of "logs". fileName is overwritten, so later
    		// calls see only the base name and keep that path.
    		File f = new File (fileName);
    		fileName = f.getName();
    		String parentPath = f.getParent();
    		if (parentPath != null) {
    			path = new File (f.getParent()).getAbsolutePath();
    		}
    	}
    	
    	String dateStr = dateFormat.format(date);
    	// The date goes before the first dot: "app.tar.log" splits into prefix "app" and suffix
    	// ".tar.log", giving "app_" + date + ".tar.log".
    	if (fileName.indexOf(".") != -1) {
    		prefix = fileName.substring(0, fileName.indexOf("."));
    		suffix = fileName.substring(fileName.indexOf("."));
    		name = prefix + "_"  + dateStr + suffix;
    	} else {
    		name = fileName + "_" + dateStr;
    		prefix = "";
    		suffix = "";
    	}
    	// Delete old files
    	final List<String> names = new ArrayList<String>();
    	if (count > 0) {
			// listFiles returns null when path is not a readable directory; the filter adds each
			// matching name to names as a side effect, so names and allFiles hold the same files.
			File allFiles[] = new File(path).listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					String datePattern = dateFormat.toPattern();
					String o = "@";
					String r = "_";
					// Underscores are swapped out first because \w also matches "_"; every pattern
					// letter then becomes \d and the underscores come back. "yyyy-MM-dd_HH" turns
					// into "\d\d\d\d-\d\d-\d\d_\d\d", so only names with this date layout match.
					String regex = datePattern.replaceAll(r, o);
					regex = regex.replaceAll("\\w", "\\\\\\d");
					regex = regex.replaceAll(o, r);
					if (Pattern.matches("^" + prefix + "_" + regex + suffix + "$",name)) {
						names.add(name);
						return true;
					}
					return false;
				}
			});
    		// Deletion starts only once the number of matching files reaches count.
    		if (allFiles != null && allFiles.length >= count) {
    			// Orders oldest first by parsing the date part of each name; a parse failure
    			// yields 0 for the first name or 1 for the second instead of throwing.
    			Collections.sort(names, new Comparator<String>() {
                     public int compare(String o1, String o2) {
                             String date1 = getInnerDateStr(o1);
                             String date2 = getInnerDateStr(o2);
                             Date date3 = null;
                             Date date4 = null;
                             try {
                                     date3 = dateFormat.parse(date1);
                             } catch (ParseException e) {
                                     return 0;
                             }
                             try {
                                     date4 = dateFormat.parse(date2);
                             } catch (ParseException e) {
                                     return 1;
                             }
                             return date3.compareTo(date4);
                     }
                     
                     private String getInnerDateStr(String str) {
                     	// The date starts right after the prefix and its "_"; its length equals
                     	// the pattern length because every field in these patterns has a fixed
                     	// width, e.g. "yyyy-MM-dd" and its output are both 10 characters.
                     	int begin = prefix.length() > 0 ? (prefix.length() + 1): 0;
                     	return str.substring(begin, begin + dateFormat.toPattern().length());
                     }
    			});
    			// begin with  first log file 
    			for (int index = allFiles.length - count; index >= 0; --index) {
    				File tmp = new File(path, names.get(index));
    				if (tmp.exists() && !name.equals(names.get(index))) {
    					tmp.delete();
    				}
    			}
   		 	}
    	}
    	
    	file = new File(path, name);
    	// Creates missing directories so the FileOutputStream in open can create the file.
    	if (!file.getParentFile().exists()) {
    		file.getParentFile().mkdirs();
    	}
    	return file;
    }

    /**
     * Interrupts the pump, writes what is still queued on this thread, then super.close flushes
     * and closes the file stream.
     */
    public synchronized void close() throws SecurityException {
	pump.interrupt();
	
	int size = pendingRecords.size();
	if (size > 0) {
		Collection<java.util.logging.LogRecord> records = new ArrayList<java.util.logging.LogRecord>(size);
		pendingRecords.drainTo(records, size);
		for (java.util.logging.LogRecord record : records) {
			super.publish(record);
		}
	}
	super.close();
    }
    
    public void publish(java.util.logging.LogRecord record) {
    	if (!isLoggable(record))
    		return;
    	try {

    		if (VMOptions.blockingQueue ()) {
    			pendingRecords.put (record);
    		} else {
    			// offer adds nothing when the queue is full and its result is ignored, so the
    			// record is dropped; put would wait for room.
    			pendingRecords.offer (record);
    		}
    	} catch (InterruptedException ex) {
    		Thread.currentThread().interrupt();
    	}
    }
    
    private SimpleDateFormat getDateFormat() {
    	SimpleDateFormat format = null;
    	// Non-strict mode names files to the second whatever the policy, so a size-triggered
    	// rotation inside one period still gets a fresh name unless two rotations fall in the same
    	// second.
    	if ("false".equals(strict.toLowerCase())) {
    		format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    	} else if (rotatePolicy.equals(ROTATEPOLICY_DATE)) {
    		format = new SimpleDateFormat("yyyy-MM-dd");
    	} else if (rotatePolicy.equals(ROTATEPOLICY_HOUR)) {
    		format = new SimpleDateFormat("yyyy-MM-dd_HH");
    	} else if (rotatePolicy.equals(ROTATEPOLICY_MIN)) {
    		format = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
    	} else { // invalid rotatePolicy configure, use second strategy
    		format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    	}
    	return format;
    }
    
    private boolean canRotate() {
    	boolean assert1 = false;
    	// Size rotation needs strict "false" and a positive limit: with limit 1048576, a meter
    	// total of 1048600 triggers it.
    	boolean assert2 = "false".equals(strict.toLowerCase()) && limit > 0 && meter.written >= limit;
    	Calendar temp = Calendar.getInstance();
        // Time rotation fires when any field from year down to the policy's unit differs between
        // the open time and now; an unknown policy leaves assert1 false, so only the size rule can
        // rotate.
        if (rotatePolicy.equals(ROTATEPOLICY_DATE)) {
        	assert1 = (logCalendar.get(Calendar.YEAR) != temp.get(Calendar.YEAR)) 
        		|| (logCalendar.get(Calendar.DAY_OF_YEAR) != temp.get(Calendar.DAY_OF_YEAR));
        } else if (rotatePolicy.equals(ROTATEPOLICY_HOUR)) {
        	assert1 = (logCalendar.get(Calendar.YEAR) != temp.get(Calendar.YEAR)) 
    		|| (logCalendar.get(Calendar.DAY_OF_YEAR) != temp.get(Calendar.DAY_OF_YEAR))
    		|| (logCalendar.get(Calendar.HOUR_OF_DAY) != temp.get(Calendar.HOUR_OF_DAY));
        } else if (rotatePolicy.equals(ROTATEPOLICY_MIN)) {
        	assert1 = (logCalendar.get(Calendar.YEAR) != temp.get(Calendar.YEAR)) 
    		|| (logCalendar.get(Calendar.DAY_OF_YEAR) != temp.get(Calendar.DAY_OF_YEAR))
    		|| (logCalendar.get(Calendar.HOUR_OF_DAY) != temp.get(Calendar.HOUR_OF_DAY))
    		|| (logCalendar.get(Calendar.MINUTE) != temp.get(Calendar.MINUTE));
        } 
    	return assert1 || assert2;
    }
    /*
     * Internal method to flush and close the current output stream
     */
    private synchronized void rotate() {
    	Level oldLevel = getLevel();
    	// While the level is OFF, isLoggable rejects records, so publish calls from other threads
    	// during the swap queue nothing.
    	setLevel(Level.OFF);
    	// super.close flushes and closes the old stream before openFile opens the next; openFile
    	// also resets logCalendar, which keeps canRotate from firing again at once.
    	super.close();
    	ErrorManager oldErrorManager = getErrorManager();
    	try {
    		openFile();
    	} catch (IOException ix) {
    		// A failed openFile leaves its capturing error manager installed, so the previous one
    		// is restored before the failure is reported through it.
    		setErrorManager(oldErrorManager);
    		reportError(null, ix, ErrorManager.OPEN_FAILURE);
    	}
    	setLevel(oldLevel);
    }
    
    /**
     * Counts bytes as they are handed to the buffered stream, so written includes bytes not yet
     * flushed to the file.
     */
    private class MeteredOutputStream extends OutputStream {
    	OutputStream out;
    	int written;
    	
    	MeteredOutputStream (OutputStream out, int written) {
    		this.out = out;
    		this.written = written;
    	}
    	
    	public void write(int b) throws IOException {
    		out.write(b);
    		written ++;
    	}
    	
    	public void write(byte buff[]) throws IOException {
    		out.write(buff);
    		written += buff.length;
    	}
    	
    	public void write(byte buff[], int off, int len) throws IOException {
    		out.write(buff, off, len);
    		written += len;
    	}
    	
    	public void flush() throws IOException {
    		out.flush();
    	}
    	
    	public void close() throws IOException {
    		out.close();
    	}
    }
    
    /**
     * Keeps only the most recent exception passed to error, printing nothing, so openFile can
     * inspect it once opening is done.
     */
    private static class InitializationErrorManager extends ErrorManager {
    	Exception lastException;
    	public void error(String msg, Exception ex, int code) {
    		lastException = ex;
	    }
    }
}
