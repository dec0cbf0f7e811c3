/*
 * Management interface for the tracer: on/off switches, thresholds and check intervals in
 * milliseconds exposed as attributes, plus operations to list overdue tasks, look one up by thread
 * id, and stop its thread.
 */
package com.fensalor.util;

import com.fensalor.service.ServiceMBean;

import java.util.List;
import java.util.Map;

public interface StuckTracerServiceMBean extends ServiceMBean {
	public boolean getLongRequestTracerAllow();

	public void setLongRequestTracerAllow(boolean longRequestTracerAllow);

	public boolean getLongThreadTracerAllow();

	public void setLongThreadTracerAllow(boolean longThreadTracerAllow);

	public int getLongThreadTime(); // 长任务时长

	public void setLongThreadTime(int longThreadTime);

	public int getLongRequestTime(); // 长请求时长

	public void setLongRequestTime(int longRequestTime);

	public int getLongThreadCheckInterval(); // 长任务检测间隔

	public void setLongThreadCheckInterval(int longThreadCheckInterval);

	public int getLongRequestCheckInterval(); // 长请求检测间隔

	public void setLongRequestCheckInterval(int longRequestCheckInterval);
	
	/**
	 * The id is a thread id, the key of the task cache; ids that are not cached are ignored.
	 */
	public void stopLongThread(Long threadId);

	public Map<String, String> findLongThread(Long threadId);
	
	public List<Map<String, String>> findLongThreads();
}
