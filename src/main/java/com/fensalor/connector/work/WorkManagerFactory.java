package com.fensalor.connector.work;

import com.fensalor.util.Utils;

import java.util.Map;

import javax.resource.spi.work.WorkManager;

/**
 * 用来创建work manager的工厂类, 提供一个类似多线程池的功能.
 */
public final class WorkManagerFactory {

    /**
     * Shared by every caller; access is guarded by synchronizing on this map.
     */
    private static Map<String, WorkManager> wms = Utils.newMap();

    /**
     * 生成一个WorkManager实例.
     * 根据poolSize创建所需线程数, 该类负责管理所创建的线程的生命周期.
     *
     * @param name       WorkManager名字
     * @param poolSize   线程数
     */
    public static WorkManager getWorkManager(String name, int poolSize) {
    	// Core size 0 is raised to 1 by WorkManagerImpl, with a 60 second keep-alive.
    	return getWorkManager(name, 0, poolSize, 60);
    }

    /**
     * 生成一个WorkManager名字为name的实例.
     * 如果该名字的WorkManager已经存在, 那么直接返回已有的, 否则建立一个默认每个WorkManger最多50个线程.
     *
     * @param name       WorkManager名字
     * @return           WorkManager实例
     */
    public static WorkManager getWorkManager(String name) {
    	return getWorkManager(name, 0, 50, 60);
    }

    /**
     * 生成一个WorkManager名字为name的实例.
     * 如果该名字的WorkManager已经存在, 那么直接返回已有的, 否则建立一个WorkManger最多maxPoolSize个线程.
     * 如果corePoolSize大于0, 则corePoolSize个线程会持续存在, 即使它们空闲了, 多余的线程空闲了, 则存活时间为keepAliveTime.
     *
     * @param name           WorkManager名字
     * @param corePoolSize   常驻线程数, 如果该值>0则该线程池最少有corePoolSize个线程常驻, 即使空闲
     * @param maxPoolSize    最大线程数, 最多不超过maxPoolSize个线程
     * @param keepAliveTime  多余的线程在进入idle状态后存活的时间(秒)
     * @return               WorkManager实例
     */
    public static WorkManager getWorkManager(String name, int corePoolSize, int maxPoolSize, int keepAliveTime) {
    	// If the name is already registered, the existing instance is returned and the size
    	// arguments are ignored.
    	if (name == null || name.length() == 0)
    		throw new IllegalArgumentException("name cannot be empty");
    	synchronized (wms) {
        	WorkManager wm = wms.get(name);
        	if (wm == null) {
        		wm = new WorkManagerImpl(corePoolSize, maxPoolSize, keepAliveTime);
        		wms.put(name, wm);
        	}
        	return wm;
    	}
    }

}
