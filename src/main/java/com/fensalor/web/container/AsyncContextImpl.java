/*
 * Implements the servlet AsyncContext for one request, tracking whether the first servlet call has
 * returned to the container. complete() and dispatch() made before that return only set flags or
 * store a pending dispatch; postAsyncDispatch later completes the request, or re-arms the timeout
 * timer and runs the stored dispatch. Dispatches and start() work run on one cached pool shared by
 * all instances. Listeners receive start, complete, timeout and error events, and a failing
 * listener is logged without stopping the rest.
 */
package com.fensalor.web.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.web.http.AbstractConnection;
import com.fensalor.web.http.AsyncNonKeepaliveException;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncContextImpl implements AsyncContext {
	/**
	 * Thirty seconds; initAsyncTimer schedules a timeout only when the value is positive.
	 */
	static final long DEFAULT_TIMEOUT_MILLIS = 30*1000;
	
	private WebContainer container;
	private ServletRequest request;
	private ServletResponse response;
	/**
	 * True only when the pair passed to init is the container's own Request and Response objects
	 * themselves.
	 */
	private boolean hasOriginalRequestAndResponse;

	private Request fensalorRequest;
	private Response fensalorResponse;
	/**
	 * complete() closes the connection through this when completing throws.
	 */
	private volatile ConnectionHandler connectionHandler;

	/**
	 * When true, the no-argument dispatch() first tries the last dispatch target recorded on the
	 * request.
	 */
	private boolean zeroArg;
	private long timeoutMills = DEFAULT_TIMEOUT_MILLIS;
	/**
	 * Until set, complete() only records the request and a prepared dispatch waits for
	 * postAsyncDispatch; addListener and setTimeout throw once it is set.
	 */
	private volatile boolean returnedToContainer = false;
	private volatile boolean requestedForComplete = false;
	private volatile boolean requestedForDispatch = false;
	
	
	/**
	 * Only read and written through isDispatchInProgress and setDispatchInProgress.
	 */
	private AtomicBoolean dispatchInProgress = new AtomicBoolean();

	private static final ExecutorService pool = Executors.newCachedThreadPool(new AsyncThreadFactory());
	/**
	 * Holds a prepared dispatch until doDispatch hands it to the pool and clears it.
	 */
	private volatile DispatchRunnable dispatchRunnable = null;
		
	/**
	 * Copy-on-write, so fireEvent iterates a snapshot while addListener may still append.
	 */
	private CopyOnWriteArrayList<AsyncListenerPack> listeners = new CopyOnWriteArrayList<AsyncListenerPack>();
	/**
	 * Default event given to listeners registered without their own request and response.
	 */
	private AsyncEvent event;
	private Logger log;

	private enum EventType {
		Start, Complete, Timeout, Error
	};
	
	private ScheduledFuture<?> task = null;
	/**
	 * Kept so doDispatch can tell a timeout that is already queued that a dispatch has happened.
	 */
	private AsyncTimeoutTask timeoutWorker= null;
	
	/**
	 * Set in a finally block, so it is true even when asyncCompleted throws.
	 */
	private volatile boolean completed = false;

	AsyncContextImpl(ServletRequest request, ServletResponse response, boolean zeroArg) {
		init(request, response, zeroArg);
	}
	
	/**
	 * Resets the returned and complete flags and marks the response async; the context and logger
	 * come from the request obtained through Request.getRealRequest.
	 */
	void init(ServletRequest request, ServletResponse response, boolean zeroArg) {
		this.request = request;
		this.response = response;
		this.zeroArg = zeroArg;
		hasOriginalRequestAndResponse = request instanceof Request && response instanceof Response;
		fensalorRequest = Request.getRealRequest(request);
		fensalorResponse = Response.getRealResponse(response);
		container = fensalorRequest.getContext();
		log = container.getLogger();
		event = new AsyncEvent(this);
		setReturnedToContainer(false);
		setRequestedForComplete(false);
		fensalorResponse.setAsync(true);
	}

	public void addListener(AsyncListener listener) {
		addListener(listener, null, null);
	}
	
	/**
	 * The optional request and response are kept per listener, and getProperEvent builds that
	 * listener's events with them.
	 */
	public void addListener(AsyncListener listener, ServletRequest request, ServletResponse response) {
		if(hasReturnedToContainer())
			throw new IllegalStateException(Resources._T("ASYNCCONTEXT_METHOD_ILLEGALSTATE", "addListener"));
		listeners.add(new AsyncListenerPack(listener, request, response));
	}
	
	public void complete() {
		// A second call after completion returns immediately.
		if(fensalorRequest.isAsyncCompleted())
			return;
		if(!hasReturnedToContainer()) {
			setRequestedForComplete(true);
			return;
		}
		// Completion order: clear the started flag, mark completed, optionally fire
		// request-initialized, notify onComplete listeners, fire request-destroyed, then finish
		// the response.
		fensalorRequest.setAsyncStarted(false);
		fensalorRequest.setAsyncCompleted(true);
		try {
			EventBroadcaster eventBroadcaster = fensalorRequest.getContext().getEventBroadcaster();
			if(VMOptions.isSendMultiRequestEventInAsyncServlet())
				eventBroadcaster.fireRequestInitializedEvent(fensalorRequest);
			fireOnComplete();
			eventBroadcaster.fireRequestDestroyedEvent(fensalorRequest);
			try {
				fensalorResponse.asyncCompleted();
			} finally {
				completed = true;
			}
		} catch(Exception e) {//Must finally close connection
			connectionHandler.closeConnection();
			if(!(e instanceof AsyncNonKeepaliveException))
				log.warning("error in complete", e);
		}
	}
	
	public boolean isCompleted() {
		return completed;
	}
	
	/**
	 * Uses a CDI managed bean when the application supports CDI, otherwise a no-argument instance
	 * with resources injected from the container's environment; any failure other than
	 * ServletException is wrapped in one.
	 */
	public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException {
		T listener = null;
		try {
			WebModule webModule = container.getWebModule();
			J2EEApplication application = webModule.getApplication();
			if(application.isSupportCDI()) {
				CDIInjectionContext<T> cdiInjectionContext = CDIService.createManagedBean(webModule, clazz);
				listener = cdiInjectionContext.getInstance();
			} else {
				EnvContext env = container.getEnvContext();
				listener = clazz.newInstance();
				env.injectResources(listener, container);
			}
		} catch(ServletException ex) {
			throw ex;
		} catch(Throwable ex) {
			throw new ServletException(ex);
		}
		return listener;
	}

	public void dispatch() {
		// With zeroArg or a non-HTTP request the last recorded target wins, named or by path;
		// otherwise the path is servletPath plus pathInfo, e.g. "/app" and "/x" give "/app/x".
		if(zeroArg || !(request instanceof HttpServletRequest)) {
			DispatchTargetStack stack = (DispatchTargetStack) fensalorRequest.getAttribute("com.fensalor.RequestDispatcher.lastDispatchedTarget");
			if(stack != null) {
				String target = stack.getLastDispatchTarget();
				boolean isNamed = stack.isLastNamedDispatch();
				if(target != null) {
					if(isNamed)
						dispatchName(target);
					else
						dispatch(target);
				} else {
					dispatch(getDispatchPath(fensalorRequest));
				}
			} else {
				dispatch(getDispatchPath(fensalorRequest));
			}
		} else 
			dispatch(getDispatchPath((HttpServletRequest)getRequest()));
	}

	public void dispatch(String path) {
		dispatch(request.getServletContext(), path);
	}
	
	public void dispatch(ServletContext context, String path) {
		// State checks run before the dispatcher lookup; if the lookup throws, the flag is cleared
		// and postAsyncDispatch handles the error, firing onError and sending 500 unless already
		// completed.
		dispatchCheckAndPrepare();
		RequestDispatcherImpl dispatcher = null;
		try {
			dispatcher = (RequestDispatcherImpl)context.getRequestDispatcher(path);
		} catch(Throwable t) {
			requestedForDispatch = false;
			postAsyncDispatch(t);
			return;
		}
		internallyDispatch(dispatcher);//asyncDispatch method will be invoked
	}
	
	private void dispatchCheckAndPrepare() {
		// Dispatching after complete() was requested or done is illegal, and the compare-and-set
		// of the started flag from true to false makes a second dispatch in the same cycle throw.
		if(hasRequestedForComplete() || fensalorRequest.isAsyncCompleted())
			throw new IllegalStateException(Resources._T("COMPLETE_ALREADY_CALLED_ON_ASYNCCONTEXT"));
		requestedForDispatch = true;
		if(!fensalorRequest.asyncStarted.compareAndSet(true, false))
			throw new IllegalStateException(Resources._T("ASYNC_DISPATCH_CANT_MORE_THAN_ONE"));
	}
	
	private void dispatchName(String servletName) {
		dispatchCheckAndPrepare();
		internallyDispatch((RequestDispatcherImpl)request.getServletContext().getNamedDispatcher(servletName));
	}

	private void internallyDispatch(RequestDispatcherImpl dispatcher) {
		// While the servlet call is still running, the dispatch is only stored; postAsyncDispatch
		// submits it after the return.
		dispatchRunnable = new DispatchRunnable(this, dispatcher);
		if(hasReturnedToContainer()) {
			doDispatch();
		}
	}
	
	public boolean hasRequestedForDispatch() {
		return requestedForDispatch;
	}
	
	public void doDispatch() {
		// no timeout worker exists when the timeout is not positive
		if(timeoutWorker != null)
			timeoutWorker.setDispatched(true);
		// The flag is cleared before submitting, so a timeout or postAsyncDispatch running later
		// no longer sees a pending dispatch.
		requestedForDispatch = false;
		pool.execute(dispatchRunnable);
		dispatchRunnable = null;
	}

	public ServletRequest getRequest() {
		return request;
	}

	public ServletResponse getResponse() {
		return response;
	}
	
	public Request getFensalorRequest() {
		return fensalorRequest;
	}

	public Response getFensalorResponse() {
		return fensalorResponse;
	}
	
	public long getTimeout() {
		return timeoutMills;
	}

	/**
	 * Allowed only before returning to the container; the value takes effect at the next
	 * initAsyncTimer.
	 */
	public void setTimeout(long timeout) {
		if(hasReturnedToContainer())
			throw new IllegalStateException(Resources._T("ASYNCCONTEXT_METHOD_ILLEGALSTATE", "setTimeout"));
		timeoutMills = timeout;
	}
	
	public boolean hasOriginalRequestAndResponse() {
		return hasOriginalRequestAndResponse;
	}

	/**
	 * The task runs on the shared pool inside doAsyncWork, which sets up the invocation context
	 * and current request.
	 */
	public void start(Runnable run) {
		final Runnable newRun = new Runnable() {
			@Override
			public void run() {
				doAsyncWork(run);
			}
		};
		pool.execute(newRun);
	}
	
	public boolean hasReturnedToContainer() {
		return returnedToContainer;
	}
	
	public void setReturnedToContainer(boolean returnedToContainer) {
		this.returnedToContainer = returnedToContainer;
	}

	public boolean hasRequestedForComplete() {
		return requestedForComplete;
	}
	
	void setRequestedForComplete(boolean requestedForComplete) {
		this.requestedForComplete = requestedForComplete;
	}

	boolean isDispatchInProgress() {
		return dispatchInProgress.get();
	}
	
	void setDispatchInProgress(boolean b) {
		dispatchInProgress.set(b);
	}

	/**
	 * Pairs a listener with the request and response it was registered with; both may be null.
	 */
	private static class AsyncListenerPack {
		ServletRequest request;
		ServletResponse response;
		AsyncListener listener;
		
		AsyncListenerPack(AsyncListener listener) {
			this(listener, null, null);
		}
		
		AsyncListenerPack(AsyncListener listener, ServletRequest request, ServletResponse response) {
			this.listener = listener;
			this.request = request;
			this.response = response;
		}
	}

	public void clearListeners() {
		listeners.clear();
	}
	
	public void fireOnStartAsync() {
		fireEvent(EventType.Start);
	}

	public void fireOnComplete() {
		fireEvent(EventType.Complete);
	}

	public void fireOnTimeout() {
		fireEvent(EventType.Timeout);
	}

	public void fireOnError(Throwable t) {
		fireEvent(EventType.Error, t);
	}
	
	private void fireEvent(EventType type) {
		fireEvent(type, null);
	}

	/**
	 * Each listener is called in turn, and any exception is logged so later listeners still run;
	 * for Error a fresh event carrying the throwable replaces the default one.
	 */
	private void fireEvent(EventType type, Throwable t) {
		AsyncEvent ae = null;
		for (AsyncListenerPack pack : listeners) {
			try {
				ae = getProperEvent(pack);
				switch (type) {
				case Start:
					pack.listener.onStartAsync(ae);
					break;
				case Complete:
					pack.listener.onComplete(ae);
					break;
				case Timeout:
					pack.listener.onTimeout(ae);
					break;
				case Error:
					if( t != null )
						ae = new AsyncEvent( ae.getAsyncContext(), pack.request, pack.response, t );
					pack.listener.onError(ae);
					break;
				default:
					throw new IllegalArgumentException("Unknown AsyncEvent type");
				}
			} catch (IOException e) {
				logAsyncListenerError(pack, e);
			} catch (Throwable e) {
				logAsyncListenerError(pack, e);
			}
		}
	}

	/**
	 * Listeners registered without a request or response share the context's single event; others
	 * get a new event built from their own pair.
	 */
	private AsyncEvent getProperEvent(AsyncListenerPack pack) {
		AsyncEvent ae = event;
		if (pack.request != null || pack.response != null)
			ae = new AsyncEvent(this, pack.request, pack.response);
		return ae;
	}

	private void logAsyncListenerError(AsyncListenerPack pack, Throwable t) {
		log.warning("Error invoking AsyncListener of type [" + pack.listener.getClass().getName() + "]", t);
	}
	
	/**
	 * Threads are named WebAsyncHandler-1, WebAsyncHandler-2 and so on, and each wrapped task
	 * restores the thread's context class loader afterwards, so a change made by one task does not
	 * carry into the next task on that pooled thread.
	 */
	private static final class AsyncThreadFactory implements ThreadFactory {
		ThreadFactory defaultFac = Executors.defaultThreadFactory();
		final AtomicInteger threadNumber = new AtomicInteger(1);
		
		@Override
		public Thread newThread(final Runnable task) {
			Runnable wrappedTask = new Runnable() {
				@Override
				public void run() {
					ClassLoader tccl = Thread.currentThread().getContextClassLoader();
					try {
						task.run();
					} finally {
						Thread.currentThread().setContextClassLoader(tccl);
					}
				}
			};
			Thread t = defaultFac.newThread(wrappedTask);
		    t.setName("WebAsyncHandler-" + threadNumber.getAndIncrement());
		    return t;
		}
	}
	
	/**
	 * Captures the context's request and response when created, so a later init does not change
	 * what this dispatch uses.
	 */
	private static final class DispatchRunnable implements Runnable {
		private AsyncContextImpl asyncContext;
		private ServletRequest request;
		private ServletResponse response;
		private RequestDispatcherImpl dispatcher;
		
		DispatchRunnable(AsyncContextImpl asyncContext, RequestDispatcherImpl dispatcher) {
			this.asyncContext = asyncContext;
			this.request = asyncContext.request;
			this.response = asyncContext.response;
			this.dispatcher = dispatcher;
		}
		
		/**
		 * Registers the current request and response, runs the asynchronous dispatch, then calls
		 * postAsyncDispatch with the throwable or null; both paths clear the registrations in
		 * finally blocks.
		 */
		public void run() {
			Throwable thr = null;
			Request fensalorRequest = Request.getRealRequest(request);
			Response fensalorResponse = Response.getRealResponse(response);
			EventBroadcaster eventBroadcaster = fensalorRequest.getContext().getEventBroadcaster();
			try {
				if(VMOptions.isSendMultiRequestEventInAsyncServlet())
					eventBroadcaster.fireRequestInitializedEvent(fensalorRequest);
				AbstractConnection.setCurrentRequest(fensalorRequest);
				Resources.setCurrentResponse(fensalorResponse);
				dispatcher.asyncDispatch(request, response);
			} catch (final Throwable t) {
				try {
					thr = t;
					asyncContext.postAsyncDispatch( thr );
				} finally {
					AbstractConnection.setCurrentRequest(null);
					Resources.setCurrentResponse(null);
				}
				return;
			}
			try {
				asyncContext.postAsyncDispatch( thr );
			} finally {
				AbstractConnection.setCurrentRequest(null);
				Resources.setCurrentResponse(null);
			}
		}
	}
	
	/**
	 * Marks the context as returned, then handles errors: onError listeners run, and a 500 is sent
	 * unless a listener completed the request.
	 */
	private void postAsyncDispatch( Throwable thr ) {
		AsyncContextImpl asyncContext = this;
		asyncContext.setReturnedToContainer(true);

		if( thr != null ) {
			asyncContext.fireOnError( thr );
			if( !asyncContext.isCompleted() ) {
				try {
					asyncContext.fensalorResponse.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
				} catch (IOException e) {
					throw new RuntimeException( e );
				}
			}
		}
		
		if (!asyncContext.isCompleted()) {
			// Completes when complete() was requested, or when no new async cycle was started and
			// no dispatch is pending; otherwise the timer is re-armed and any pending dispatch
			// runs.
			if (asyncContext.hasRequestedForComplete()
					|| (!asyncContext.fensalorRequest.isAsyncStarted()
							&& !this.hasRequestedForDispatch()))
				asyncContext.complete();
			else {
				asyncContext.initAsyncTimer();
				if (asyncContext.hasRequestedForDispatch())
					asyncContext.doDispatch();
			}
		}	
	}
	
	/**
	 * Returns null when servletPath is null and servletPath alone when pathInfo is null.
	 */
	private String getDispatchPath(HttpServletRequest req) {
		String servletPath = req.getServletPath();
		if(servletPath == null)
			return null;
		String pathInfo = req.getPathInfo();
		if(pathInfo == null)
			return servletPath;
		return servletPath + pathInfo;
	}
	
	public void setConnectionHandler(ConnectionHandler ch) {
		this.connectionHandler = ch;
	}
	
	/**
	 * InvocationContext.leave may replace the throwable; after cleanup a checked throwable is
	 * wrapped in RuntimeException and rethrown.
	 */
	private void doAsyncWork(final Runnable run) {
		EventBroadcaster eventBroadcaster = fensalorRequest.getContext().getEventBroadcaster();
		if(VMOptions.isSendMultiRequestEventInAsyncServlet())
			eventBroadcaster.fireRequestInitializedEvent(fensalorRequest);
		ServletInvocation inv = new ServletInvocation(container, null, fensalorRequest, fensalorResponse);
		Throwable t = null;
		RuntimeException ex = null;
		try {
			InvocationContext.enter(inv);
			AbstractConnection.setCurrentRequest(fensalorRequest);
			Resources.setCurrentResponse(fensalorResponse);
			run.run();
		} catch(Throwable t2) {
			t = t2;
		} finally {
			try {
				t = InvocationContext.leave(t);
				if(VMOptions.isSendMultiRequestEventInAsyncServlet())
					eventBroadcaster.fireRequestDestroyedEvent(fensalorRequest);
			} finally {
				AbstractConnection.setCurrentRequest(null);
				Resources.setCurrentResponse(null);
			}
		}
		if (t != null) {
			if( t instanceof RuntimeException )
				ex = (RuntimeException)t;
			else
				ex = new RuntimeException(t);
		}
		if (ex != null)
			throw ex;
	}
	
	/**
	 * Cancels any earlier timer first, so at most one timeout is scheduled from here; e.g. a 30000
	 * ms timeout fires thirty seconds after this call.
	 */
	public void initAsyncTimer(){
		cancelTask();
		long asyncTimeout = getTimeout();
		if (asyncTimeout > 0) {
			timeoutWorker = new AsyncTimeoutTask(this);
			task = Config.getTimer().schedule(timeoutWorker, asyncTimeout, TimeUnit.MILLISECONDS);
		}
	}
	public void cancelTask(){
		if (task != null) {
            // false lets a timeout that is already running finish rather than interrupting it.
            task.cancel(false);
            task = null;
        }
	}
}
