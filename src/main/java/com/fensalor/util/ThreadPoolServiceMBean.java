package com.fensalor.util;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.service.ServiceMBean;

import javax.management.openmbean.CompositeData;

/**
 * ThreadPoolService的外部管理接口。
 */
public interface ThreadPoolServiceMBean extends ServiceMBean, StatisticsProvider {

    /**
     * 返回最小空闲线程数。
     */
    int getMinSpareThreads();

    /**
     * 设置最小空闲线程数。
     */
    void setMinSpareThreads(int minSpareThreads);

    /**
     * 返回最大空闲线程数。
     */
    int getMaxSpareThreads();

    /**
     * 设置最大空闲线程数。
     */
    void setMaxSpareThreads(int maxSpareThreads);

    /**
     * 返回最大线程数。
     */
    int getMaxThreads();

    /**
     * 设置最大线程数。
     */
    void setMaxThreads(int maxThreads);

    /**
     * 返回任务队列最大工作数。
     */
    int getMaxQueueSize();

    /**
     * 设置任务队列最大工作数。
     */
    void setMaxQueueSize(int maxQueueSize);

    /**
     * 返回线程空闲超时时间。
     */
    int getIdleTimeout();

    /**
     * 设置线程空闲超时时间。
     */
    void setIdleTimeout(int idleTimeout);

    /**
     * 返回线程优先级。
     */
    int getPriority();

    /**
     * 设置线程优先级。
     */
    void setPriority(int priority);

    /**
     * 返回总共创建的线程数。
     */
    int getCreateCount();

    /**
     * 返回总共销毁的线程数。
     */
    int getDestroyCount();

    /**
     * 返回当前线程数。
     */
    int getCurrentThreadCount();

    /**
     * 返回最大线程数。
     */
    int getMaxThreadCount();

    /**
     * 返回可用线程数。
     */
    int getAvailableThreadCount();

    /**
     * 返回最大可用线程数。
     */
    int getMaxAvailableThreadCount();

    /**
     * 返回当前忙碌的线程数。
     */
    int getBusyThreadCount();

    /**
     * 返回最大忙碌线程数。
     */
    int getMaxBusyThreadCount();

    /**
     * 返回当前排队等待的工作数。
     */
    int getWorksInQueue();

    /**
     * 返回最大排队等待的工作数。
     */
    int getMaxWorksInQueue();

    /**
     * 返回总共处理过的工作数。
     */
    long getProcessedCount();

    /**
     * 返回总共工作处理时间。
     */
    long getTotalProcessedTime();

    /**
     * 返回最小工作处理时间。
     */
    long getMinProcessedTime();

    /**
     * 返回最大工作处理时间。
     */
    long getMaxProcessedTime();

    /**
     * 返回平均工作处理时间。
     */
    long getAverageProcessedTime();

    /**
     * 返回标准统计数据。
     */
    CompositeData getStatsData();

}
