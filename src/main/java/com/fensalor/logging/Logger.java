package com.fensalor.logging;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Wrapper around a java.util.logging logger whose name is always prefixed with "fensalor". Instances
 * are shared through LogManager.
 */
public class Logger {

    private java.util.logging.Logger delegate;

    private final static String PREFIX_LOGGER_NAME = "fensalor";

    public final static String LOGGER_PREFIX = "fensalor.";

    protected Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * 返回委托类。
     *
     * @return 委托类。
     */
    java.util.logging.Logger getDelegate() {
        return delegate;
    }

    /**
     * 获取指定名称的Logger实例。
     *
     * @param name Logger的名称。
     * @return 指定名称的Logger。
     * @see java.util.logging.Logger#getLogger(java.lang.String)
     */
    public synchronized static Logger getLogger(String name) {
        // A null name throws NullPointerException. A blank name maps to "fensalor", any other name
        // to "fensalor." + name, e.g. "jmx" becomes "fensalor.jmx".
        if (name.trim().length() == 0) {
            name = PREFIX_LOGGER_NAME;
        }
        else {
            name = PREFIX_LOGGER_NAME.concat(".").concat(name);
        }
        // At most one wrapper per full name: an existing one is returned, otherwise a new one is
        // registered.
        LogManager manager = LogManager.getLogManager();
        Logger result = manager.getLogger(name);
        if (result == null) {
            java.util.logging.Logger del = java.util.logging.Logger.getLogger(name);
            del = java.util.logging.Logger.getLogger(name);
            result = new Logger(del);
            manager.addLogger(result);
            // Reads back from the manager, so the caller gets the instance the manager actually
            // holds.
            result = manager.getLogger(name);
        }
        return result;
    }

    /**
     * 获取指定名称的Logger实例。
     *
     * @param name Logger的名称。
     * @param resourceBundleName 本地参数的资源。
     * @return 指定名称的Logger。
     * @see java.util.logging.Logger#getLogger(java.lang.String, java.lang.String)
     */
    public synchronized static Logger getLogger(String name, String resourceBundleName) {
        // Same name mapping as getLogger(String). The bundle name is used only when the wrapper is
        // first created; an existing wrapper is returned unchanged.
        if (name.trim().length() == 0) {
            name = PREFIX_LOGGER_NAME;
        }
        else {
            name = PREFIX_LOGGER_NAME.concat(".").concat(name);
        }
        LogManager manager = LogManager.getLogManager();
        Logger result = manager.getLogger(name);
        if (result == null) {
            java.util.logging.Logger del = java.util.logging.Logger.getLogger(name, resourceBundleName);
            result = new Logger(del);
            manager.addLogger(result);
            result = manager.getLogger(name);
        }
        return result;
    }

    /**
     * 获取一个匿名的Logger实例。
     *
     * @return 匿名的Logger实例。
     * @see java.util.logging.Logger#getAnonymousLogger()
     */
    public synchronized static Logger getAnonymousLogger() {
        // Anonymous loggers are not registered: each call returns a new wrapper around a new
        // logger.
        java.util.logging.Logger delegate = java.util.logging.Logger.getAnonymousLogger();
        return new Logger(delegate);
    }

    /**
     * 获取一个匿名的Logger实例。
     *
     * @param resourceBundleName 本地参数的资源。
     * @return 匿名的Logger实例。
     * @see java.util.logging.Logger#getAnonymousLogger(java.lang.String)
     */
    public synchronized static Logger getAnonymousLogger(String resourceBundleName) {
        java.util.logging.Logger delegate = java.util.logging.Logger.getAnonymousLogger(resourceBundleName);
        return new Logger(delegate);
    }

    /**
     * 获取本地参数的资源。
     *
     * @return 本地参数的资源。
     * @see java.util.logging.Logger#getResourceBundle()
     */
    public ResourceBundle getResourceBundle() {
        return delegate.getResourceBundle();
    }

    /**
     * 获取本地参数的资源的名称。
     *
     * @return 本地参数的资源的名称。
     * @see java.util.logging.Logger#getResourceBundleName()
     */
    public String getResourceBundleName() {
        return delegate.getResourceBundleName();
    }

    /**
     * 设置新的记录过滤器。
     *
     * @param newFilter New log filter.
     * @throws SecurityException 如果没有权限执行本动作。
     * @see java.util.logging.Logger#setFilter(java.util.logging.Filter)
     */
    public void setFilter(Filter newFilter)
            throws SecurityException {
        delegate.setFilter(newFilter);
    }

    /**
     * 获取记录过滤器。
     *
     * @return 当前的记录过滤器，如果没有则为{@code null}。
     * @see java.util.logging.Logger#getFilter()
     */
    public Filter getFilter() {
        return delegate.getFilter();
    }

    /**
     * 将LogRecord传送给委托的记录器。
     *
     * @param record 要记录的LogRecord对象。
     * @see java.util.logging.Logger#log(java.util.logging.LogRecord)
     */
    public void log (java.util.logging.LogRecord record) {
        // The record goes to the delegate as is, whatever its level.
        delegate.log(record);
    }

    /**
     * Log a message, without any parameters.
     *
     * @param level One of the message level identifiers, e.g., SEVERE.
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public void log(Level level, String msg) {
        delegate.log(level, msg);
    }

    /**
     * 使用参数数组记录这个msg消息。
     * 消息在提交到任何注册处之前格式化。
     *
     * @param level One of the message level identifiers, e.g., SEVERE.
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public void log(Level level, String msg, Object[] params) {
        delegate.log(level, msg, params);
    }

    /**
     * 使用指定的1个参数记录这个msg消息。
     * 消息在提交到任何注册处之前格式化。
     *
     * @param level One of the message level identifiers, e.g., SEVERE.
     * @param msg The string message (or a key in the message catalog).
     * @param param Object data to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object)
     */
    public void log(Level level, String msg, Object param) {
        delegate.log(level, msg, param);
    }

    /**
     * 使用关联的异常记录这个msg消息。
     *
     * @param level One of the message level identifiers, e.g., SEVERE.
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public void log(Level level, String msg, Throwable thrown) {
        delegate.log(level, msg, thrown);
    }

    /**
     * 严重错误消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code FATAL}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public void fatal(String msg) {
        // FATAL (1100) is above SEVERE, so it is logged wherever SEVERE is.
        delegate.log(Level2.FATAL, msg);
    }

    /**
     * 严重错误消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code FATAL}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public void fatal(String msg, Object[] params) {
        delegate.log(Level2.FATAL, msg, params);
    }

    /**
     * 严重错误消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code FATAL}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public void fatal(String msg, Throwable thrown) {
        delegate.log(Level2.FATAL, msg, thrown);
    }

    /**
     * 错误消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code ERROR}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public void error(String msg) {
        // ERROR (950) is logged when the threshold is SEVERE or lower... specifically, a SEVERE
        // threshold (1000) filters it out.
        delegate.log(Level2.ERROR, msg);
    }

    /**
     * 错误消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code ERROR}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public void error(String msg, Object[] params) {
        delegate.log(Level2.ERROR, msg, params);
    }

    /**
     * 错误消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code ERROR}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public void error(String msg, Throwable thrown) {
        delegate.log(Level2.ERROR, msg, thrown);
    }

    /**
     * 警告消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code WARNING}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public void warning(String msg) {
        // WARNING is the standard constant inherited through Level2.
        delegate.log(Level2.WARNING, msg);
    }

    /**
     * 警告消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code WARNING}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public void warning(String msg, Object[] params) {
        delegate.log(Level2.WARNING, msg, params);
    }

    /**
     * 警告消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code WARNING}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public void warning(String msg, Throwable thrown) {
        delegate.log(Level2.WARNING, msg, thrown);
    }

    /**
     * 一般信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code NOTICE}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public void notice(String msg) {
        // NOTICE (850) passes an INFO threshold but not a WARNING one.
        delegate.log(Level2.NOTICE, msg);
    }

    /**
     * 一般信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code NOTICE}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public void notice(String msg, Object[] params) {
        delegate.log(Level2.NOTICE, msg, params);
    }

    /**
     * 一般信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code NOTICE}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public void notice(String msg, Throwable thrown) {
        delegate.log(Level2.NOTICE, msg, thrown);
    }

    /**
     * 一般信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code INFO}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public void info(String msg) {
        // INFO is the standard constant inherited through Level2.
        delegate.log(Level2.INFO, msg);
    }

    /**
     * 一般信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code INFO}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public void info(String msg, Object[] params) {
        delegate.log(Level2.INFO, msg, params);
    }

    /**
     * 一般信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code INFO}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public void info(String msg, Throwable thrown) {
        delegate.log(Level2.INFO, msg, thrown);
    }

    /**
     * 调试信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code DEBUG}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public boolean debug(String msg) {
        // Always returns true, whether or not the message was logged.
        delegate.log(Level2.DEBUG, msg);
        return true;
    }

    /**
     * 调试信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code DEBUG}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public boolean debug(String msg, Object[] params) {
        delegate.log(Level2.DEBUG, msg, params);
        return true;
    }

    /**
     * 调试信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code DEBUG}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public boolean debug(String msg, Throwable thrown) {
        delegate.log(Level2.DEBUG, msg, thrown);
        return true;
    }

    /**
     * 跟踪信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code TRACE}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
     */
    public boolean trace(String msg) {
        // Always returns true. TRACE (400) has the same value as FINER, so it is logged whenever
        // FINER is.
        delegate.log(Level2.TRACE, msg);
        return true;
    }

    /**
     * 跟踪信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code TRACE}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param params Array of parameters to the message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
     */
    public boolean trace(String msg, Object[] params) {
        delegate.log(Level2.TRACE, msg, params);
        return true;
    }

    /**
     * 跟踪信息消息的记录类。
     * 这是一个简单的快捷类，它通过级别{@code TRACE}每次调用一个消息。
     *
     * @param msg The string message (or a key in the message catalog).
     * @param thrown Throwable associated with log message.
     * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
     */
    public boolean trace(String msg, Throwable thrown) {
        delegate.log(Level2.TRACE, msg, thrown);
        return true;
    }

    /**
     * 设置新的日志记录级别。
     *
     * @param newLevel New threshold level of logger.
     * @see java.util.logging.Logger#setLevel(java.util.logging.Level)
     */
    public void setLevel(Level newLevel) throws SecurityException {
        delegate.setLevel(newLevel);
    }

    /**
     * 获取日志记录的级别。
     *
     * @return 这个记录的级别。
     */
    public Level getLevel() {
        return delegate.getLevel();
    }

    /**
     * 判断指定级别的消息是否会被记录。
     *
     * @return 是否允许记录，{@code true}为允许记录。
     * @param level Level to check.
     */
    public boolean isLoggable(Level level) {
        return delegate.isLoggable(level);
    }

    /**
     * 允许调试。
     *
     * @return {@code true}为允许调试。
     */
    public boolean isDebugable() {
        // True when the effective threshold is 600 or lower.
        return this.isLoggable(Level2.DEBUG);
    }

    /**
     * 允许跟踪。
     *
     * @return {@code true}为允许跟踪。
     */
    public boolean isTraceable() {
        // True when the effective threshold is 400 or lower.
        return this.isLoggable(Level2.TRACE);
    }

    /**
     * 日志记录器的名称。
     *
     * @return 记录器的名称。
     */
    public String getName() {
        // Returns the full prefixed name, e.g. "fensalor.jmx", not the name passed to getLogger.
        return delegate.getName();
    }

    /**
     * 为此记录器添加日志记录处理程序。
     *
     * @param handler A log handler object.
     * @see java.util.logging.Logger#addHandler(java.util.logging.Handler)
     */
    public void addHandler(Handler handler) throws SecurityException {
        delegate.addHandler(handler);
    }

    /**
     * 从日志记录器中删除此处理程序。
     *
     * @param handler A log handler object.
     * @see java.util.logging.Logger#removeHandler(java.util.logging.Handler)
     */
    public void removeHandler(Handler handler) throws SecurityException {
        delegate.removeHandler(handler);
    }

    /**
     * 获取此记录器的日志记录处理器阵列。
     *
     * @return 日志记录器的日志记录处理器阵列。
     * @see java.util.logging.Logger#getHandlers()
     */
    public Handler[] getHandlers() throws SecurityException {
        return delegate.getHandlers();
    }

    /**
     * 指定是否发送到全局日志处理程序记录器的日志输出。
     *
     * @param useGlobalHandlers {@code true}为使用全局日志处理器。
     * @see java.util.logging.Logger#setUseParentHandlers(boolean)
     */
    public void setUseGlobalHandlers(boolean useGlobalHandlers) {
        // "Global" here means the parent loggers' handlers.
        delegate.setUseParentHandlers(useGlobalHandlers);
    }

    /**
     * 判断发送到全局日志处理程序记录器的日志输出。
     *
     * @return {@code true}为使用父记录器的日志记录处理器。
     * @see java.util.logging.Logger#getUseParentHandlers()
     */
    public boolean getUseGlobalHandlers() {
        return delegate.getUseParentHandlers();
    }
}
