/*
 * Coordinates asynchronous EJB method calls for local and remote clients. A local caller gets an
 * EjbFutureTask directly. A remote caller's EjbFutureTask is kept in a static map under a short
 * id, and the client receives an EjbRemoteFutureTask that carries only that id. The submit methods
 * give the task's EjbAsyncTask its component, method and arguments and run it on the "ORBWorker"
 * thread pool. The remote query methods look the task up by id, package its outcome in a
 * RemoteAsyncResult, and drop the map entry once an outcome is delivered. createRemoteFuture must
 * therefore precede submitRemote and every remote query.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJBException;

/**
 * Utility class to facilitate communication required for supporting EJB Async methods. 
 */
public class EjbAsyncInvManager
{

    /**
     * Counter to Count Asynchronous Invocations of ejb methods.
     */
    private static AtomicInteger invCounter = new AtomicInteger();

    /**
     * Map of asyncId for remote invocations
     */
    private static ConcurrentHashMap<Short, EjbFutureTask> remoteTaskMap 
            = new ConcurrentHashMap<Short, EjbFutureTask>();


    public static <V> EjbFutureTask<V> createLocalFuture(EjbAsyncTask<V> asyncTask)
    {
        return createFuture(asyncTask);
    }

    private static <V> EjbFutureTask<V> createFuture(EjbAsyncTask<V> asyncTask)
    {
        return new EjbFutureTask<V>(asyncTask);
    }

    public static <V> EjbRemoteFutureTask<V> createRemoteFuture(EjbAsyncTask<V> asyncTask)
    {
        EjbFutureTask<V> localFutureTask = createFuture(asyncTask);

        // Obtain an ID for the call
        short invId;
        do
        {
            // The cast keeps only the low 16 bits, so ids wrap: counter 32768 becomes -32768 and
            // 65536 becomes 0. putIfAbsent makes the loop skip any id still held by a pending
            // task, so a wrapped id never overwrites one.
            invId = (short)invCounter.incrementAndGet();
        }
        while ( remoteTaskMap.putIfAbsent(invId, localFutureTask) != null );
        EjbRemoteFutureTask<V> returnFuture = new EjbRemoteFutureTask<V>(invId);
        return returnFuture;
    }

    public static void submit( EjbFutureTask futureTask , Component comp, MethodDesc method, Object... args)
    {
        futureTask.getEjbAsyncTask().initialize(futureTask, comp, method, args);
        ThreadPool threadpool = ThreadPoolService.getThreadPool("ORBWorker"); 
        threadpool.run(futureTask);
    }

    public static void submitRemote( EjbRemoteFutureTask futureRemoteTask , Component comp, MethodDesc method, Object... args)
    {
       // Needs the id to still be registered by createRemoteFuture, since the entry is read
       // without a null check.
       EjbFutureTask futureTask = remoteTaskMap.get(futureRemoteTask.invid);
       futureTask.getEjbAsyncTask().initialize(futureTask, comp, method, args);
       ThreadPool threadpool = ThreadPoolService.getThreadPool("ORBWorker"); 
       threadpool.run(futureTask);
    }

    public static RemoteAsyncResult remoteGet(short invId)
    {
        EjbFutureTask task = getLocalTaskForID(invId);
        RemoteAsyncResult result = new RemoteAsyncResult();
        result.asyncID = invId;

        try
        {
            // get blocks until the task finishes; any Throwable, including the ExecutionException
            // thrown by EjbAsyncTask.call, is reported through resultException instead of being
            // thrown.
            result.resultValue = task.get();
        }
        catch( Throwable t)
        {
            result.resultException = t;
        }

        // Once the outcome is delivered the entry is gone, so a second query with the same id
        // fails in getLocalTaskForID.
        remoteTaskMap.remove(invId);
        return result;
    }

    public static RemoteAsyncResult remoteGetWithTimeout(short invId, long timeout, String unitstr)
            throws TimeoutException
    {
        EjbFutureTask task = getLocalTaskForID(invId);
        RemoteAsyncResult result = new RemoteAsyncResult();
        result.asyncID = invId;

        try
        {
            // unitstr must be a TimeUnit constant name such as "SECONDS"; any other string makes
            // valueOf throw, which ends up in resultException and removes the entry.
            TimeUnit unit = TimeUnit.valueOf(unitstr);
            result.resultValue = task.get(timeout, unit);
        }
        catch( TimeoutException to)
        {
            // A timeout is rethrown before the removal below, so the entry stays and the client
            // can ask again.
            throw to;
        }
        catch( Throwable t)
        {
            result.resultException = t;
        }

        remoteTaskMap.remove(invId);
        return result;
    }

    public static RemoteAsyncResult remoteCancel(short invid)
    {
        EjbFutureTask task = getLocalTaskForID(invid);
        RemoteAsyncResult result = null;

        // If the task has already completed, return its result
        // and drop it; otherwise cancel it
        if ( task.isDone() )
        {
            result = new RemoteAsyncResult();
            result.resultException = task.getResultException();
            result.resultValue = task.getResultValue();
            result.asyncID = invid;
            remoteTaskMap.remove(invid);
        }
        else
        {
            // cancel(true) may interrupt a running task; the entry is kept and null is returned,
            // so the client learns the outcome from a later query.
            task.cancel(true);
        }
        return result;
    }

    public static RemoteAsyncResult remoteIsDone(short invid)
    {
        EjbFutureTask task = getLocalTaskForID(invid);
        RemoteAsyncResult result = null;
        // Returns null while the task is pending. Once the task is done it returns the outcome and
        // removes the entry, so only the first positive answer carries the result.
        if ( task.isDone() )
        {
            result = new RemoteAsyncResult();
            result.resultException = task.getResultException();
            result.resultValue = task.getResultValue();
            result.asyncID = invid;
            remoteTaskMap.remove(invid);
        }

        return result;
    }

   /**
    * Shared lookup for every remote query; an id never registered, or already consumed, raises
    * EJBException.
    */
   private static EjbFutureTask getLocalTaskForID(short invId)
   {
        EjbFutureTask task =  remoteTaskMap.get(invId);
        if ( task == null )
        {
            throw new EJBException("Could not find Local Async task corresponding to ID "
                    + invId);
        } 
        return task;
   }
}
