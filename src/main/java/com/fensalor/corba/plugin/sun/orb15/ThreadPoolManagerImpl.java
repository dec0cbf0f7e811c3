package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.util.ThreadPool;
import com.sun.corba.se.spi.orbutil.threadpool.NoSuchThreadPoolException;
import com.sun.corba.se.spi.orbutil.threadpool.ThreadPoolChooser;
import com.sun.corba.se.spi.orbutil.threadpool.ThreadPoolManager;

/**
 * Gives the ORB one Fensalor thread pool for all its work: every lookup, by
 * name or by number, returns it, and numeric ids are always 0. There are no
 * choosers.
 */
public class ThreadPoolManagerImpl implements ThreadPoolManager
{
    /**
     * Wraps the given pool once; every lookup returns this same wrapper.
     */
    private ThreadPoolImpl threadPool;

    public ThreadPoolManagerImpl(ThreadPool tp)
    {
        this.threadPool = new ThreadPoolImpl(tp);
    }

    public com.sun.corba.se.spi.orbutil.threadpool.ThreadPool getThreadPool(String threadPoolId)
        throws NoSuchThreadPoolException
    {
        return threadPool;
    }

    public com.sun.corba.se.spi.orbutil.threadpool.ThreadPool getThreadPool(int numericIdForThreadpool)
        throws NoSuchThreadPoolException
    {
        return threadPool;
    }

    public int getThreadPoolNumericId(String threadpoolId)
    {
        // Every name maps to 0, and 0 maps back to the single pool.
        return 0;
    }

    public String getThreadPoolStringId(int numericIdForThreadpool)
    {
        // No names are kept, so every id gives the empty string.
        return "";
    }

    public com.sun.corba.se.spi.orbutil.threadpool.ThreadPool getDefaultThreadPool()
    {
        return threadPool;
    }

    public ThreadPoolChooser getThreadPoolChooser(String componentId)
    {
        // Null for every component; setThreadPoolChooser keeps no chooser, so this never changes.
        return null;
    }

    public ThreadPoolChooser getThreadPoolChooser(int componentIndex)
    {
        return null;
    }

    public void setThreadPoolChooser(String componentId, ThreadPoolChooser threadPoolChooser)
    {
    }

    public int getThreadPoolChooserNumericId(String componentId)
    {
        return 0;
    }

    /**
     * The pool belongs to its ThreadPoolService, which stops it.
     */
    public void close()
    {
    }
}
