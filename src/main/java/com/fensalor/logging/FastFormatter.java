/*
 * Turns a record into its formatted message, the platform line separator and, when a throwable is
 * attached, its stack trace. One buffer and one trace writer are reused across calls instead of
 * allocating per record, which is why format is synchronized.
 */
package com.fensalor.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;

public class FastFormatter extends Formatter {

	private DateFormat formatter;
	private FieldPosition fp;
	private Date dat;
	private StringBuffer sb;
	private StringWriter stackTraceWriter;
	private PrintWriter stackStractPrintWriter;

	private static final String LINE_SEP = System.getProperty("line.separator");

	public FastFormatter() {
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		fp = new FieldPosition(0);
		dat = new Date();
		sb = new StringBuffer(256);
		
		stackTraceWriter = new StringWriter ();
		stackStractPrintWriter = new PrintWriter (stackTraceWriter);
	}
	
	public synchronized String format(java.util.logging.LogRecord record) {
		LogRecord actRecord = null;
		
		if (record instanceof LogRecord) {
			actRecord = (LogRecord)record;
		}
		
		// The shared buffer is cleared first so no text from the previous record remains.
		sb.setLength(0);
		sb.append(formatMessage(record));
		sb.append(LINE_SEP);
		if (record.getThrown() != null) {
			// An exception while printing the trace is ignored and the message is still returned.
			try {
				record.getThrown().printStackTrace(stackStractPrintWriter);
				sb.append (stackTraceWriter.toString());
				// Emptying the shared trace writer keeps this trace out of the next record's
				// output.
				stackTraceWriter.getBuffer ().setLength (0);
			} catch (Exception ex) {
			}
		}	   
		return sb.toString();
	}

}
