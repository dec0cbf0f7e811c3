/*
 * Writes each record straight to a dated log file on the calling thread, with the same naming and
 * period or size rotation as DateFileHandler but no queue, pump thread or deletion of old files.
 * publish is synchronized, writes, flushes and then checks canRotate, so each record is flushed
 * before the call returns. openFile records the open time, builds the name in generate and opens
 * the file through a byte-counting stream; rotate closes that stream and runs openFile again.
 */
package com.fensalor.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

public class DateFileHandlerSync extends StreamHandler {
	private MeteredOutputStream meter;
	private File thefile;
	private String path;
	private String homedir;
	private String strict;
	private String fileName;
	private String rotatePolicy;
	private int limit;
	private Calendar logCalendar;

	private static final String DOMAIN_HOME_KEY = "com.fensalor.domain.home";
	private static final String ROTATEPOLICY_DATE = "date";
	private static final String ROTATEPOLICY_HOUR = "hour";
	private static final String ROTATEPOLICY_MIN = "minute";
	
	public DateFileHandlerSync () throws IOException, SecurityException {
        LogManager manager = LogManager.getLogManager();

        manager.checkAccess();
        	
       	// Read before configure, because the default path is built from it.
       	homedir = System.getProperty(DOMAIN_HOME_KEY);
        configure();
        openFile();
	}

	public DateFileHandlerSync (String fileName, int limit) throws IOException, SecurityException {
		LogManager manager = LogManager.getLogManager();
		manager.checkAccess();
		
		homedir = System.getProperty(DOMAIN_HOME_KEY);
		configure();
		this.fileName = fileName;
		// Assigned after configure so the arguments win over the property values, and before
		// openFile, which names the file from them.
		this.limit = limit;
		openFile ();
	}

	private void open (File file) throws IOException {
		FileOutputStream fout = new FileOutputStream(file.toString(), true);
		int len = 0;
		// Starting the meter at the existing length makes the size limit cover what earlier runs
		// appended.
		if (file.exists())
			len = (int)file.length();
		meter = new MeteredOutputStream(new BufferedOutputStream(fout), len);
		setOutputStream(meter);
	}
	
	// private method to configure a FileHandler from LogManager
	// properties and/or default values.
	private void configure () {
		LogManager manager = LogManager.getLogManager();
		// Properties are read under DateFileHandler's class name, so both handlers share one set
		// of keys and settings made for one apply to the other.
		String cname = DateFileHandler.class.getName();

		strict = manager.getStringProperty(cname + ".strict", "true");
		fileName = manager.getStringProperty(cname + ".fileName", "fensalor.log");
		rotatePolicy = manager.getStringProperty(cname + ".rotatePolicy", ROTATEPOLICY_DATE);
		path = manager.getStringProperty(cname + ".path", homedir + "/logs/");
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
	}
	
    private void openFile() throws IOException {
        LogManager manager = LogManager.getLogManager();

        manager.checkAccess();

        // Captures any error reported while the new stream is installed so it can be rethrown
        // below; only after success does a plain ErrorManager replace it.
        InitializationErrorManager em = new InitializationErrorManager();
        setErrorManager(em);
        
        // Fixes both the date in the new name and the reference point for canRotate.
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
    	String name;

    	if (fileName == null) {
    		fileName = "fensalor.log";
    	} else {
    		// A name with a directory part moves the path: "logs/app.log" leaves fileName
    		// "app.log" and path the absolute form of "logs", and later calls keep that path.
    		File f = new File (fileName);
    		fileName = f.getName();
    		String parentPath = f.getParent();
    		if (parentPath != null) {
    			path = new File (f.getParent()).getAbsolutePath();
    		}
    	}
    	
    	String dateStr = getDateFormat().format(date);
    	name = dateStr;
    	// The date goes before the first dot: "fensalor.log" becomes "fensalor_<date>.log".
    	if (fileName.indexOf(".") != -1) {
    		name = fileName.substring(0, fileName.indexOf("."));
    		name = name + "_"  + dateStr;
    		name = name + fileName.substring(fileName.indexOf("."));
    	} else {
    		name = fileName + "_" + dateStr;
    		
    	}
    	file = new File(path, name);
    	if (!file.getParentFile().exists()) {
    		file.getParentFile().mkdirs();
    	}
    	return file;
    }

    /**
     * Synchronized so concurrent callers never interleave a write, its flush and the rotation
     * check; rotate takes the same lock again, which Java monitors allow.
     */
    public synchronized void publish(final java.util.logging.LogRecord record) {
    	if (!isLoggable(record))
    		return;
    	super.publish(record);
    	flush();
    	
		if (canRotate()) {
			// doPrivileged runs rotate with this class's own permissions rather than those of the
			// callers on the stack.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					rotate ();
					return null;
				}
			});
		}
    }
    
    private SimpleDateFormat getDateFormat() {
    	SimpleDateFormat format = null;
    	// Non-strict mode names files to the second whatever the policy, so a size-triggered
    	// rotation inside one period still gets a fresh name unless two fall in the same second.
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
    	// Level OFF makes isLoggable reject records until the new stream is in place and the old
    	// level is restored.
    	setLevel(Level.OFF);
    	super.close();
    	logCalendar = Calendar.getInstance();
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
     * Counts bytes as they reach the buffered stream, starting from the file's size, so canRotate
     * can compare the total with limit.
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
     * Keeps only the last exception passed to error, printing nothing, so openFile can rethrow it.
     */
    private static class InitializationErrorManager extends ErrorManager {
    	Exception lastException;
    	public void error(String msg, Exception ex, int code) {
    		lastException = ex;
	    }
    }
}
