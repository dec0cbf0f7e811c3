package com.fensalor.web.container;

import java.io.IOException;

/**
 * 
 * A timeout task which will be wakeup after each timeout, make sure each async request does not respond longer than the
 * timeout limit
 * 
 * 
 */
public class AsyncTimeoutTask implements Runnable {
	private AsyncContextImpl asyncCtx;

	private boolean dispatched = false;

	public AsyncTimeoutTask(AsyncContextImpl asyncCtx) {
		this.asyncCtx = asyncCtx;
	}

	@Override
	public void run() {
		try {
			asyncTimedout(this, asyncCtx);
		} catch (Throwable ex) {
			asyncCtx.getFensalorRequest().getContext().getLogger().warning("Error invoking async timedout method", ex);
		}
	}

	/**
	 * Called by the run of asyncTimeoutTask.
	 * 
	 */
	private void asyncTimedout(final AsyncTimeoutTask timeoutWorker, AsyncContextImpl asyncCtx) throws IOException {
		asyncCtx.fireOnTimeout();
		// The state is checked again after sendError because a listener or another thread may have
		// dispatched or completed in the meantime.
		if (asyncCtx.getRequest().isAsyncStarted() && !asyncCtx.hasRequestedForDispatch()
				&& !timeoutWorker.dispatched) {
			asyncCtx.getFensalorResponse().sendError(500);
			if (asyncCtx.getRequest().isAsyncStarted() && !asyncCtx.hasRequestedForDispatch()
					&& !timeoutWorker.dispatched)
				asyncCtx.complete();
		}
	}
	
	/**
	 * Set by doDispatch so this timeout stays silent once a dispatch has begun.
	 */
	public void setDispatched(boolean dispatched) {
		this.dispatched = dispatched;
	}
}
