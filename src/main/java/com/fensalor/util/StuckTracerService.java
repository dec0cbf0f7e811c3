/*
 * Tracks threads that spend too long running a task or handling a request, and logs or reports
 * them. Hooks called around the work (beforeTaskExecute/afterTaskExecute and
 * beforeRequestExecute/afterRequestExecute) put a message into one of two static concurrent maps
 * keyed by thread id, then remove it, and log it if the elapsed time reached the limit. Two timers
 * each run a periodic task that scans its map, logs overdue entries and removes them. Management
 * setters switch each tracer on or off, reschedule its task, clear its map and send attribute
 * change notifications. findLongThreads and findLongThread build string maps of overdue tasks,
 * adding request details recorded for the same thread id.
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;
import com.fensalor.service.Service;
import com.fensalor.web.container.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

public class StuckTracerService extends Service implements
	StuckTracerServiceMBean {
	public static final String SERVICE_NAME = "StuckTracer";
	public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);
	private final static Logger logger = Logger.getLogger("service."
			+ SERVICE_NAME);
	/**
	 * Static and volatile so that the static hooks, running on worker threads, see a change made
	 * through the management setters; both default to off, so nothing is cached until a tracer is
	 * enabled.
	 */
	private volatile static boolean longRequestTracerAllow = false;

	private volatile static boolean longThreadTracerAllow = false;
 
	private final static int DEFAULT_LONG_THREAD_TIME = 60 * 1000; // 默认60s

	private final static int DEFAULT_LONG_REQUEST_TIME = 10 * 1000; // 默认10s

	/**
	 * Thresholds in milliseconds, compared against the current time minus the message start; both
	 * the timer tasks and the static hooks read them.
	 */
	private static int longThreadTime = DEFAULT_LONG_THREAD_TIME; // 用户可设置的长任务执行时间

	private static int longRequestTime = DEFAULT_LONG_REQUEST_TIME; // 用户可设置的长请求执行时间

	private int longThreadCheckInterval = 2000; // 线程超时检查间隔，可设置

	private int longRequestCheckInterval = 2000; // 请求超时检查间隔，可设置

	/**
	 * Each Timer owns one background thread; the timers are created once and kept across stop and
	 * start, and only their tasks are replaced.
	 */
	private Timer longThreadTimer = new Timer(); // 任务检查定时器

	private Timer longRequestTimer = new Timer(); // 请求检查定时器

	public StuckTracerService() {
		super(SERVICE_NAME);
	}

	/**
	 * A fresh task is built each time because a cancelled or already scheduled TimerTask cannot be
	 * scheduled again.
	 */
	private TimerTask createLongThreadTask() { // 线程执行超时检查任务
		return new TimerTask() {
			@Override
			public void run() {
				// One timestamp for the whole pass; with the 60000 ms default, a task whose start
				// is 61000 ms before this moment counts as overdue.
				long end = System.currentTimeMillis();
				// Checked inside run, so a pass that fires after tracing was switched off does
				// nothing.
				if (longThreadTracerAllow) {
					Set<Long> keys = LONG_TASK_CACHE.keySet();
					// The ConcurrentHashMap key set is weakly consistent, so hooks may add or
					// remove entries during the scan without an exception; get can then return
					// null, hence the null check.
					for (Long tid : keys) { // 遍历任务缓存
						TaskMessage message = LONG_TASK_CACHE.get(tid);
						if (null != message && (end - message.getStart()) >= longThreadTime) { // 如果超时，打印警告并从缓存（ConcurrentHashMap）里删除
							// Overdue threads in WAITING state stay in the map and are checked
							// again on later passes.
							if (message.getThread().getState() != Thread.State.WAITING) { // 非waiting状态的线程才会捕获相关信息
								message.setStackTraceElements(message.getThread()
										.getStackTrace());
								// After removal, afterTaskExecute finds no message for this
								// thread, so the timer's warning is the only one for this entry.
								LONG_TASK_CACHE.remove(tid); // 从缓存里删除
								logger.warning("the thread execution exceeds "
										+ longThreadTime + " milliseconds: " + message);
							}
						}
					}
				}
			}
		};
	}

	private TimerTask createLongRequestTask() { // 请求处理超时检查任务
		return new TimerTask() {
			@Override
			public void run() {
				long end = System.currentTimeMillis();
				if (longRequestTracerAllow) {
					Set<Long> keys = LONG_REQUEST_CACHE.keySet();
					for (Long tid : keys) { // 遍历请求缓存
						RequestMessage message = LONG_REQUEST_CACHE.get(tid);
						if (null != message
								&& (end - message.getStart()) >= longRequestTime) { // 如果超时，打印警告并从缓存（ConcurrentHashMap）里删除
							// As with tasks, removal keeps afterRequestExecute from logging the
							// same overdue request a second time.
							LONG_REQUEST_CACHE.remove(tid);
							logger.warning("the request execution exceeds "
									+ longRequestTime + " milliseconds: "
									+ message);
						}
					}
				}
			}
		};
	}

	/**
	 * Built at construction so that cancel() can be called on them before anything was scheduled;
	 * every scheduling path cancels them and replaces them.
	 */
	private TimerTask longThreadTask = createLongThreadTask(); // 任务超时检查定时任务

	private TimerTask longRequestTask = createLongRequestTask(); // 请求超时检查定时任务

	/**
	 * Keyed by thread id, so a thread has at most one entry, and a second put from the same thread
	 * replaces the earlier message.
	 */
	public final static ConcurrentHashMap<Long, TaskMessage> LONG_TASK_CACHE = new ConcurrentHashMap<Long, TaskMessage>();

	public final static ConcurrentHashMap<Long, RequestMessage> LONG_REQUEST_CACHE = new ConcurrentHashMap<Long, RequestMessage>();

	/**
	 * Checks start from the Allow setters, and again here for a tracing left on by a stop.
	 */
	@Override
	public synchronized void startService() throws Exception { // 启动线程需要根据设置的监测启动
		// The current task is cancelled and replaced first because it may already be scheduled,
		// and a TimerTask can be scheduled only once.
		if (longThreadTracerAllow) {
			longThreadTask.cancel();
			longThreadTask = createLongThreadTask();
			longThreadTimer.schedule(longThreadTask, 0, longThreadCheckInterval);
		}
		if (longRequestTracerAllow) {
			longRequestTask.cancel();
			longRequestTask = createLongRequestTask();
			longRequestTimer.schedule(longRequestTask, 0, longRequestCheckInterval);
		}
	}

	@Override
	public synchronized void stopService() {
		// Only the tasks are cancelled; the flags stay set, which lets startService resume tracing
		// on the same timers.
		longRequestTask.cancel(); // 取消请求缓存定时检测任务，定时器保留以便再次开启
		longThreadTask.cancel(); 
		LONG_TASK_CACHE.clear(); // 清除任务缓存
		LONG_REQUEST_CACHE.clear(); // 清除请求缓存
	}

	@Override
	protected void destroyService() {
		// Cancelling a Timer ends its thread; after that, scheduling on it throws
		// IllegalStateException.
		longRequestTimer.cancel(); // 取消请求缓存定时检测线程
		longThreadTimer.cancel();
	}

	@Override
	public boolean getLongRequestTracerAllow() {
		return longRequestTracerAllow;
	}

	@Override
	public void setLongRequestTracerAllow(boolean longRequestTracerAllow) {
		// Only a change from false to true starts a new task, and only a change from true to false
		// cancels it; setting the same value again just clears the cache and notifies.
		boolean oldValue = this.longRequestTracerAllow; 
		// The flag is written before scheduling, so the first run, which fires at once with delay
		// 0, already sees tracing on.
		this.longRequestTracerAllow = longRequestTracerAllow;
		if (!oldValue && longRequestTracerAllow) { // 原来不支持，设置成支持
			longRequestTask.cancel();
			longRequestTask = createLongRequestTask(); 
			longRequestTimer
					.schedule(longRequestTask, 0, longRequestCheckInterval); // 安排定时器开始线程监测
		} else if (oldValue && !longRequestTracerAllow) {// 原来支持，设置成不支持
			longRequestTask.cancel(); // 取消请求缓存定时检测任务，定时器保留以便再次开启
		}
		// The cache is cleared on every call, so entries recorded under an earlier setting are not
		// reported under the new one.
		LONG_REQUEST_CACHE.clear();
		this.sendAttributeChangeNotification("LongRequestTracerAllow",
				"java.lang.Boolean", oldValue, longRequestTracerAllow);
	}

	@Override
	public boolean getLongThreadTracerAllow() {
		return longThreadTracerAllow;
	}

	@Override
	public void setLongThreadTracerAllow(boolean longThreadTracerAllow) {
		boolean oldValue = this.longThreadTracerAllow;
		// Here the flag is written only after scheduling and clearing, so the first immediate
		// timer pass may still read it as false and skip that round.
		if (!oldValue && longThreadTracerAllow) { // 原来不支持，设置成支持
			longThreadTask.cancel();
			longThreadTask = createLongThreadTask(); // 每次创建新的
			longThreadTimer.schedule(longThreadTask, 0, longThreadCheckInterval); // 安排定时器开始线程监测
		} else if (oldValue && !longThreadTracerAllow) {// 原来支持，设置成不支持
			longThreadTask.cancel(); // 取消任务缓存定时检测任务，定时器保留以便再次开启
		}
		LONG_TASK_CACHE.clear(); // 设置标志后，清除原来的缓存
		this.longThreadTracerAllow = longThreadTracerAllow;
		this.sendAttributeChangeNotification("LongThreadTracerAllow",
				"java.lang.Boolean", oldValue, longThreadTracerAllow);
	}

	@Override
	public int getLongThreadTime() {
		return longThreadTime;
	}

	@Override
	public void setLongThreadTime(int longThreadTime) {
		// There is no range check; the value applies from the next timer pass or afterTaskExecute
		// call, and with 0 every cached task is overdue at once.
		Integer oldValue = this.longThreadTime;
		this.longThreadTime = longThreadTime;
		this.sendAttributeChangeNotification("LongThreadTime",
				"java.lang.Integer", oldValue, longThreadTime);
	}

	@Override
	public int getLongRequestTime() {
		return longRequestTime;
	}

	@Override
	public void setLongRequestTime(int longRequestTime) {
		Integer oldValue = this.longRequestTime;
		this.longRequestTime = longRequestTime;
		this.sendAttributeChangeNotification("LongRequestTime",
				"java.lang.Integer", oldValue, longRequestTime);
	}

	/**
	 * Called with the thread handling the request; gathers remote address, method, context path,
	 * application name and URL into a message stored under that thread's id.
	 */
	@SuppressWarnings("deprecation")
	public static void beforeRequestExecute(Thread thread, Request request) {
		if (longRequestTracerAllow) {
			String ip = WebUtil.getRemoteIP(request);
			String method = request.getMethod();
			String context = request.getContextPath();
			String appName = request.getContext().getWebModule()
					.getApplication().getName();
			String url = WebUtil.getURL(request);
			RequestMessage message = new RequestMessage();
			message.setAppName(appName);
			message.setMethod(method);
			message.setIp(ip);
			message.setUrl(url);
			message.setContext(context);
			message.setThread(thread);
			LONG_REQUEST_CACHE.put(thread.getId(), message); // 请求开始前放入缓存
		}
	}

	/**
	 * The entry is removed whether or not it is overdue. Example: with a 10000 ms limit, a request
	 * that took 12000 ms and finished before any timer pass is logged here; if the timer removed
	 * it first, remove returns null and nothing is logged.
	 */
	public static void afterRequestExecute(long tid) {
		if (longRequestTracerAllow) {
			RequestMessage message = LONG_REQUEST_CACHE.remove(tid);
			if (null != message) {
				long end = System.currentTimeMillis();
				if ((end - message.getStart()) >= longRequestTime) {
					logger.warning("the request execution exceeds "
							+ longRequestTime + " milliseconds: " + message);
				}
			}
		}
	}

	public static void beforeTaskExecute(Thread thread, Runnable runnable) { // 执行任务前将线程相关信息打包添加到缓存
		if (longThreadTracerAllow) {
			TaskMessage message = new TaskMessage();
			message.setThreadName(thread.getName());
			message.setThread(thread);
			message.setThreadId(thread.getId());
			LONG_TASK_CACHE.put(thread.getId(), message);
		}
	}

	public static void afterTaskExecute(long tid) {
		if (longThreadTracerAllow) {
			TaskMessage message = LONG_TASK_CACHE.remove(tid); // 删除缓存
			if (null != message) {
				long end = System.currentTimeMillis();
				if ((end - message.getStart()) >= longThreadTime) {
					message.setStackTraceElements(message.getThread()
							.getStackTrace());
					logger.warning("the thead execution exceeds "
							+ longThreadTime + " milliseconds: " + message);
				}
			}
		}
	}

	@Override
	public int getLongThreadCheckInterval() {
		return this.longThreadCheckInterval;
	}

	@Override
	public void setLongThreadCheckInterval(int longThreadCheckInterval) {
		Integer oldValue = this.longThreadCheckInterval;
		// Zero and negative values are ignored with no notification; Timer.schedule rejects a
		// non-positive period.
		if (longThreadCheckInterval <= 0) { // 管理员填写非法
			return;
		}
		if (longThreadCheckInterval != oldValue && longThreadTracerAllow) { // 与原来设置的不相等并且是支持的才重启，否则下次开启检测时有效
			longThreadTask.cancel();
			longThreadTask = createLongThreadTask(); // 每次创建新的
			longThreadTimer.schedule(longThreadTask, 0, longThreadCheckInterval); // 重新安排定时器开始线程监测
		}
		this.longThreadCheckInterval = longThreadCheckInterval;
		this.sendAttributeChangeNotification("LongThreadCheckInterval",
				"java.lang.Integer", oldValue, longThreadCheckInterval);
	}

	@Override
	public int getLongRequestCheckInterval() {
		return this.longRequestCheckInterval;
	}

	@Override
	public void setLongRequestCheckInterval(int longRequestCheckInterval) {
		Integer oldValue = this.longRequestCheckInterval;
		if (longRequestCheckInterval <= 0) { // 管理员填写非法
			return;
		}
		if (longRequestCheckInterval != oldValue  && longRequestTracerAllow) {
			longRequestTask.cancel();
			longRequestTask = createLongRequestTask(); // 每次创建新的
			longRequestTimer.schedule(longRequestTask, 0, longRequestCheckInterval); // 安排定时器开始线程监测
		}
		this.longRequestCheckInterval = longRequestCheckInterval;
		this.sendAttributeChangeNotification("LongRequestCheckInterval",
				"java.lang.Integer", oldValue, longRequestCheckInterval);
	}

	@Override
	public void stopLongThread(Long threadId) { // 停止长线程运行
		// Only threads in the task cache can be stopped; an unknown id does nothing.
		TaskMessage m = LONG_TASK_CACHE.get(threadId);
		if(null != m) {
			// Thread.stop raises ThreadDeath in the target thread; both cache entries for the id
			// are then removed here directly.
			m.getThread().stop(); 
			LONG_TASK_CACHE.remove(threadId);
			LONG_REQUEST_CACHE.remove(threadId);
		}
	}

	@Override
	public Map<String, String> findLongThread(Long threadId) {
		// Returns null when the id is not cached or the task has not yet reached longThreadTime,
		// so only overdue tasks are reported.
		TaskMessage message = LONG_TASK_CACHE.get(threadId);
		if (null != message) {
			long end = System.currentTimeMillis();
			if ((end - message.getStart()) >= longThreadTime) {
				message.setStackTraceElements(message.getThread()
						.getStackTrace()); // 刷新一下
				Map<String, String> map = new HashMap<String, String>();
				map.put("threadId", message.getThreadId() + "");
				map.put("threadName", message.getThreadName());
				// The map's stack trace comes from a second getStackTrace call, not from the trace
				// just stored in the message.
				map.put("stackTrace",
						this.stackTraceElementToString(message.getThread()
								.getStackTrace()));
				// Elapsed milliseconds as text; a start 5000 ms before end gives "5000".
				map.put("processTime", (end - message.getStart()) + ""); 
				// Request fields are added only when request tracing also holds an entry for the
				// same thread id.
				RequestMessage request = LONG_REQUEST_CACHE.get(threadId);
				if (null != request) {
					map.put("appName", request.getAppName());
					map.put("context", request.getContext());
					map.put("ip", request.getIp());
					map.put("method", request.getMethod());
					map.put("url", request.getUrl());
				}
				return map;
			}
		}
		return null;
	}

	private String stackTraceElementToString(StackTraceElement[] elements) {// 堆栈元素转成String
		StringBuilder sb = new StringBuilder();
		// A null or empty array gives an empty string; otherwise each element is followed by a
		// newline.
		if (null != elements && elements.length > 0) {
			for (StackTraceElement element : elements) {
				sb.append(element.toString()).append("\n");
			}
		}
		return sb.toString();
	}

	@Override
	public List<Map<String, String>> findLongThreads() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// The timer may remove entries during this loop; findLongThread then returns null for them
		// and they are skipped.
		for (Map.Entry<Long, TaskMessage> entry : LONG_TASK_CACHE.entrySet()) {
			Map<String, String> map = findLongThread(entry.getKey());
			if (null != map) {
				list.add(map);
			}
		}
		return list;
	}
}
