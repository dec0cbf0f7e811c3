/*
 * Wraps an existing LogRecord and forwards the overridden getters and setters to it, adding a
 * remote address the wrapped record does not carry. Because these accessors read and write the
 * wrapped record, a change made through either object shows up in the other. SimpleFormatter
 * recognises this type and prints the remote address after the logger name.
 */
package com.fensalor.logging;

import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * 日志记录。
 */
public class LogRecord extends java.util.logging.LogRecord {
    
    /**
     * 实际的日志记录。
     */
    private java.util.logging.LogRecord actRecord;
    
    /**
     * 远程地址。
     */
    private String remoteAddr;
    
    /**
     * 使用实际的日志记录构造本日志记录。
     * 
     * @param record 实际的日志记录。
     */
    public LogRecord(final java.util.logging.LogRecord record) {
        // The superclass only receives level and message, which the overrides never read back; a
        // null record throws NullPointerException here.
        super(record.getLevel(), record.getMessage());
        // The record is kept by reference, not copied.
        actRecord = record;
    }

    @Override
    public String getLoggerName() {
        return actRecord.getLoggerName();
    }

    @Override
    public void setLoggerName(final String name) {
        actRecord.setLoggerName(name);
    }

    @Override
    public ResourceBundle getResourceBundle() {
        return actRecord.getResourceBundle();
    }

    @Override
    public void setResourceBundle(final ResourceBundle bundle) {
        actRecord.setResourceBundle(bundle);
    }

    @Override
    public String getResourceBundleName() {
        return actRecord.getResourceBundleName();
    }

    @Override
    public void setResourceBundleName(final String name) {
        actRecord.setResourceBundleName(name);
    }

    @Override
    public Level getLevel() {
        return actRecord.getLevel();
    }

    @Override
    public void setLevel(final Level level) {
        actRecord.setLevel(level);
    }

    @Override
    public long getSequenceNumber() {
        // Returns the wrapped record's number, not the new one the superclass constructor assigned
        // to this wrapper.
        return actRecord.getSequenceNumber();
    }

    @Override
    public void setSequenceNumber(final long seq) {
        actRecord.setSequenceNumber(seq);
    }

    @Override
    public String getSourceClassName() {
        return actRecord.getSourceClassName();
    }

    @Override
    public void setSourceClassName(final String sourceClassName) {
        actRecord.setSourceClassName(sourceClassName);
    }

    @Override
    public String getSourceMethodName() {
        return actRecord.getSourceMethodName();
    }

    @Override
    public void setSourceMethodName(final String sourceMethodName) {
        actRecord.setSourceMethodName(sourceMethodName);
    }

    @Override
    public String getMessage() {
        return actRecord.getMessage();
    }

    @Override
    public void setMessage(final String message) {
        actRecord.setMessage(message);
    }

    @Override
    public Object[] getParameters() {
        return actRecord.getParameters();
    }

    @Override
    public void setParameters(final Object[] parameters) {
        actRecord.setParameters(parameters);
    }

    @Override
    public int getThreadID() {
        // The thread ID is the wrapped record's, taken when that record was built, not the thread
        // that made this wrapper.
        return actRecord.getThreadID();
    }

    @Override
    public void setThreadID(final int threadID) {
        actRecord.setThreadID(threadID);
    }

    @Override
    public long getMillis() {
        // Likewise the wrapped record's creation time, which is what SimpleFormatter prints as the
        // date.
        return actRecord.getMillis();
    }

    @Override
    public void setMillis(final long millis) {
        actRecord.setMillis(millis);
    }

    @Override
    public Throwable getThrown() {
        return actRecord.getThrown();
    }

    @Override
    public void setThrown(final Throwable thrown) {
        actRecord.setThrown(thrown);
    }

    /**
     * 返回远程地址。
     * 
     * @return 远程地址。
     */
    public String getRemoteAddr() {
        // Stays null until set; SimpleFormatter then leaves out the ":address" part.
        return remoteAddr;
    }

    /**
     * 设置远程地址。
     * 
     * @param remoteAddr 远程地址。
     */
    public void setRemoteAddr(final String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }
}
