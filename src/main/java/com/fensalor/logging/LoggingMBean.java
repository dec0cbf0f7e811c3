package com.fensalor.logging;

/**
 * JMX logging requirements.
 * Used to provide JMX access to configure loggers, so the logger
 * levels can be configured at runtime.
 */
public interface LoggingMBean {

    /**
     * 返回存在的记录器名称数组。
     *
     * @return 所有记录器名称的数组。
     */
    String[] getLoggerNames();

    /**
     * 返回记录器的日志记录级别。
     *
     * @param name 记录器名称。
     * @return 记录器的日志记录级别。
     */
    String getLoggerLevel(String name);

    /**
     * 设置指定记录器的日志记录级别。
     *
     * @param name 记录器名称。
     * @param level 指定的日志记录级别。
     */
    void setLoggerLevel(String name, String level);

}
