/*
 * Runs connector Work items on a thread pool whose queue prefers growing the pool to queuing. Each
 * submission becomes a Worker; addWork reports acceptance, submits it and, for the blocking calls,
 * waits on the worker's start latch, cancelling and rejecting it on timeout. The worker imports
 * any transaction from its context, runs the work, releases the transaction and reports start and
 * completion. Pool and queue share an active-thread count that decides between queuing and a new
 * thread, and the queue skips tasks cancelled before they started.
 */
package com.fensalor.connector.work;

import com.fensalor.server.Config;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.util.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;

final class WorkManagerImpl implements WorkManager {

    final ThreadPoolExecutor threadpool;

    WorkManagerImpl(int corePoolSize, int maxPoolSize, int keepAliveTime) {
        // corePoolSize至少为1
        if (corePoolSize <= 0)
            corePoolSize = 1;
        // The core size is now at least 1, so a maxPoolSize below 1 makes the ThreadPoolExecutor
        // constructor throw IllegalArgumentException; one handler serves as both work queue and
        // rejection handler.
        QueueHandler handler = new QueueHandler();
        threadpool = new ThreadPool(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, handler);
    }

    /**
     * 以同步方式执行作业, 直到该作业执行结束后才返回.
     */
    public void doWork(Work work) throws WorkException {
        // Long.MAX_VALUE makes waitUntilStarted wait without limit.
        doWork(work, Long.MAX_VALUE, null, null);
    }

    /**
     * 以同步方式执行作业, 直到该作业执行结束后才返回.
     * 如果startTimeout指定的时间内没有开始, 则抛异常WorkRejectedException.
     */
    public void doWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener)
    		throws WorkException {
    	// addWork has already waited for the start; get then blocks until run finishes.
    	Future future = addWork(work, true, startTimeout, context, listener);
    	try {
    		future.get();
    	} catch (InterruptedException ex) {
    		Thread.currentThread().interrupt(); // 恢复中断状态
    		throw new WorkException(ex.getMessage(), ex);
    	} catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Worker.call throws WorkCompletedException, itself a WorkException, so work failures
            // arrive here unwrapped; other causes are wrapped with their message.
            if (cause instanceof WorkException)
                throw (WorkException)cause;
            throw new WorkException(cause.getMessage(), cause);
    	}
    }

    /**
     * 以异步方式执行作业, 直到该作业开始执行才返回.
     */
    public long startWork(Work work) throws WorkException {
        return startWork(work, Long.MAX_VALUE, null, null);
    }

    /**
     * 以异步方式执行作业, 直到该作业开始执行才返回.
     * 如果startTimeout指定的时间内没有开始, 则抛异常WorkRejectedException.
     */
    public long startWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener)
    		throws WorkException {
    	long acceptTime = System.currentTimeMillis();
    	addWork(work, true, startTimeout, context, listener);
    	// Milliseconds from this call until addWork stopped waiting; e.g. a worker picked up 15 ms
    	// after the call gives 15.
    	return System.currentTimeMillis() - acceptTime;
    }

    /**
     * 以异步方式执行作业, 只有work在被accepted的时候才返回.
     */
    public void scheduleWork(Work work) throws WorkException {
        scheduleWork(work, Long.MAX_VALUE, null, null);
    }

    /**
     * 以异步方式执行作业, 只有work在被accepted的时候才返回.
     */
    public void scheduleWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener)
    		throws WorkException {
    	// Returns right after submission without waiting for a start, so startTimeout has no
    	// effect here.
    	addWork(work, false, startTimeout, context, listener);
    }

    private Future addWork(Work work, boolean waitForStart, long startTimeout,
    		ExecutionContext context, WorkListener listener) throws WorkException {
        if (work == null)
            throw new NullPointerException();
        Worker worker = new Worker(work, context, listener);
    	if (listener != null) {
    		WorkEvent evt = new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null);
    		listener.workAccepted(evt);
    	}

        // 将worker提交给线程池执行
        Future future = threadpool.submit(worker);

        if (waitForStart) {
        	// 等待worker开始
        	boolean started = worker.waitUntilStarted(startTimeout);
        	// Cancel succeeds only if the task has not begun; if it loses that race the work is
        	// running or done and counts as started.
        	if (!started && future.cancel(false)) {
            	WorkException wex = new WorkRejectedException("Start timed out");
            	wex.setErrorCode(WorkException.START_TIMED_OUT);
            	if (listener != null) {
                	WorkEvent evt = new WorkEvent(this, WorkEvent.WORK_REJECTED, work, wex);
                	listener.workRejected(evt);
            	}
            	throw wex;
        	}
        }

        return future;
    }

    final class Worker implements Callable<Object> {
    	private Work work;
    	private ExecutionContext execContext;
    	private WorkListener listener;
    	private long acceptTime;
        /**
         * Counted down as the first step of call, which releases waitUntilStarted.
         */
        private CountDownLatch started;

    	/**
    	 * Set only after recreate succeeds, so postInvoke releases only transactions actually
    	 * imported.
    	 */
    	private boolean txImported;

		Worker(Work work, ExecutionContext execContext, WorkListener listener) {
			this.work = work;
			this.execContext = execContext; // maybe null
			this.listener = listener; // maybe null
			this.acceptTime = System.currentTimeMillis();
			this.started = new CountDownLatch(1);
		}

        private void preInvoke() throws WorkCompletedException {
            if (execContext != null && execContext.getXid() != null) {
            	try {
                    TransactionManagerImpl tm = (TransactionManagerImpl)Config.getTransactionManager();
                    tm.recreate(execContext.getXid(), execContext.getTransactionTimeout());
            		txImported = true;
            	} catch (WorkException ex) {
            		WorkCompletedException wex = new WorkCompletedException(ex.getMessage(), ex.getErrorCode());
            		wex.setStackTrace(ex.getStackTrace());
            		throw wex;
            	} catch (Throwable ex) {
                    WorkCompletedException wex = new WorkCompletedException(ex);
                    wex.setErrorCode(WorkException.TX_RECREATE_FAILED);
                    throw wex;
            	}
            }
        }

        private Throwable postInvoke(Throwable exc) {
            if (txImported) {
            	try {
                    TransactionManagerImpl tm = (TransactionManagerImpl)Config.getTransactionManager();
                    tm.release(execContext.getXid());
            	} catch (Throwable ex) {
            		// A release failure is reported only when the work itself succeeded; an
            		// earlier failure keeps priority.
            		if (exc == null)
            			exc = ex;
            	}
            }
            return exc;
        }

        public Object call() throws Exception {
            // Counted down before any listener call or transaction import, so a slow listener
            // cannot make addWork see a start timeout.
            started.countDown();
            // 通知work开始执行了
            if (listener != null) {
                long startDuration = System.currentTimeMillis() - acceptTime;
                WorkEvent evt = new WorkEvent(this, WorkEvent.WORK_STARTED, work, null, startDuration);
                listener.workStarted(evt);
            }

        	Throwable exc = null;
        	try {
                this.preInvoke();
                work.run();
        	} catch (Throwable x) {
        		exc = x;
        	} finally {
        	    // Runs even if preInvoke failed, but txImported is then false and nothing is
        	    // released.
        	    exc = this.postInvoke(exc);
        	}

        	// 通知work完成了
        	WorkCompletedException wex = null;
        	if (exc != null) {
            	// A WorkCompletedException from preInvoke passes through with its error code;
            	// anything else, such as a RuntimeException from run, becomes INTERNAL.
            	if (exc instanceof WorkCompletedException) {
            		wex = (WorkCompletedException)exc;
            	} else {
            		wex = new WorkCompletedException(exc);
            		wex.setErrorCode(WorkException.INTERNAL);
            	}
        	}
        	// The listener hears of completion, failure included, before the exception reaches the
        	// Future.
        	if (listener != null) {
            	WorkEvent evt = new WorkEvent(this, WorkEvent.WORK_COMPLETED, work, wex);
            	listener.workCompleted(evt);
        	}
        	if (wex != null)
        		throw wex;
            return null;
        }

        boolean waitUntilStarted(long timeout) throws WorkException {
            try {
                // Negative or Long.MAX_VALUE timeouts wait indefinitely; 0 checks once without
                // waiting.
                if (timeout < 0 || timeout == Long.MAX_VALUE) {
                    started.await();
                    return true;
                } else {
                    return started.await(timeout, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException ex) {
            	// The interrupt surfaces as INTERNAL while the submitted task stays queued or
            	// running.
            	WorkException wex = new WorkException(ex);
            	wex.setErrorCode(WorkException.INTERNAL);
            	throw wex;
            }
        }
    }

    /**
     * Reports each task's start and end to the queue so its offer can tell whether any thread is
     * idle.
     */
    final class ThreadPool extends ThreadPoolExecutor {
        private QueueHandler handler;

        public ThreadPool(int corePoolSize, int maxPoolSize, long keepAliveTime,
                TimeUnit timeUnit, QueueHandler handler) {
            super(corePoolSize, maxPoolSize, keepAliveTime, timeUnit, handler,
                    Executors.defaultThreadFactory(), handler);
            this.handler = handler;
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            handler.incActiveCount();
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            handler.decActiveCount();
        }
    }

    /**
     * Serves both as the pool's work queue and as its rejection handler, so extra threads are
     * created before tasks are queued.
     */
    final class QueueHandler extends LinkedBlockingQueue<Runnable> implements RejectedExecutionHandler {
        private AtomicInteger activeCount = new AtomicInteger();

        public QueueHandler() {
            super();
        }

        @Override
        public boolean offer(Runnable r) {
            // ThreadPoolExecutor tries offer once core threads exist and adds a thread when offer
            // returns false. Tasks queue only when the pool exceeds its core size and some thread
            // is idle; e.g. core 1, max 50: with 1 thread, offer fails and a second thread starts;
            // with 3 threads and 2 busy, the task is queued.
            if (threadpool.getPoolSize() > threadpool.getCorePoolSize()
                    && activeCount.get() < threadpool.getPoolSize()) {
                return super.offer(r);
            } else {
                return false;
            }
        }

        /**
         * Reached when offer refused and no thread could be added, as at maxPoolSize; super.offer
         * bypasses the override, so the task waits in the unbounded queue rather than being
         * rejected.
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // 无法新建线程时放入队列
            super.offer(r);
        }

        void incActiveCount() {
            activeCount.incrementAndGet();
        }

        void decActiveCount() {
            activeCount.decrementAndGet();
        }

        @Override
        public Runnable take() throws InterruptedException {
            Runnable r;
            Future c;
            do {
                // Futures cancelled while queued, as after a start timeout, are dropped so no
                // thread is spent on them; other runnables pass through.
                r = super.take();
                if (!(r instanceof Future))
                    break;
                c = (Future)r;
            } while (c.isCancelled());
            return r;
        }

        @Override
        public Runnable poll() {
            Runnable r;
            Future c;
            do {
                r = super.poll();
                if (r == null)
                    break;
                if (!(r instanceof Future))
                    break;
                c = (Future)r;
            } while (c.isCancelled());
            return r;
        }

        @Override
        public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
            long nanos = unit.toNanos(timeout);
            long startTime = Utils.nanoTime();
            Runnable r;
            for (;;) {
                if (nanos <= 0)
                    return null;
                r = super.poll(nanos, TimeUnit.NANOSECONDS);
                if (r == null)
                    break;
                if (!(r instanceof Future))
                    break;
                Future c = (Future)r;
                if (!c.isCancelled())
                    break;
                // Before retrying after a cancelled task, the budget is reduced by the time
                // elapsed since this call began; a used-up budget returns null.
                nanos -= Utils.nanoTime() - startTime;
            }
            return r;
        }
    }

}
