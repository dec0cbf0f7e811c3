/*
 * Formats each record as "date level [logger[:remote]-Thread id] message", a line separator, then
 * any stack trace, e.g. "... INFO [fensalor.jmx:host-Thread 12] started". The date formatter,
 * Date, buffer and writers are instance fields reused on every call, which is why format is
 * synchronized.
 */
package com.fensalor.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;

/**
 * 一个简单的日志消息格式化类。
 * <p>其规则为：<b>日期 日志级别 [日志记录器名称[:远程地址]-Thread 线程ID] 日志消息(跟随换行符之后是堆栈异常)</b></p>
 */
public class SimpleFormatter
        extends Formatter {

    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Required by the DateFormat.format signature; the position it reports is not used.
     */
    private FieldPosition fp = new FieldPosition(0);
    private Date dat = new Date();
    private StringBuffer sb = new StringBuffer(256);
    private StringWriter stackTraceWriter = new StringWriter();
    private PrintWriter stackStractPrintWriter =
            new PrintWriter(stackTraceWriter);

    private static final String LINE_SEP =
            System.getProperty("line.separator");

    /**
     * 格式化一个日志记录消息。
     */
    @Override
    public synchronized String format(java.util.logging.LogRecord record) {
        LogRecord actRecord = null;
        if (record instanceof LogRecord) {
            actRecord = (LogRecord) record;
        }
        // Clears the text of the previous record before building this one.
        sb.setLength(0);
        dat.setTime(record.getMillis());
        formatter.format(dat, sb, fp);
        sb.append(" ");
        // Uses the level's resource bundle, so Level2 levels are named through their bundle.
        sb.append(record.getLevel().getLocalizedName());
        sb.append(" [");
        sb.append(record.getLoggerName());
        if (actRecord != null
                && actRecord.getRemoteAddr() != null) {
            sb.append(":");
            sb.append(actRecord.getRemoteAddr());
        }
        sb.append("-Thread ");
        sb.append(record.getThreadID());
        sb.append("] ");
        // Formatter.formatMessage localizes the message and fills in its parameters.
        sb.append(formatMessage(record));
        sb.append(LINE_SEP);
        if (record.getThrown() != null) {
            try {
                record.getThrown().printStackTrace(stackStractPrintWriter);
                sb.append(stackTraceWriter.toString());
                // The shared stack trace writer is emptied so the next record's trace starts
                // clean.
                stackTraceWriter.getBuffer().setLength(0);
            }
            catch (Exception ex) {
            }
        }
        return sb.toString();
    }
}
