/*
 * Gives the ORB one shared thread pool no matter which pool it asks for. The constructor wraps the
 * util pool once in a ThreadPoolImpl, and every lookup by string id, numeric id or as the default
 * returns that same adapter. Chooser support is absent: the getters return null and
 * setThreadPoolChooser stores nothing.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.orbutil.threadpool.NoSuchThreadPoolException;
import com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPoolChooser;
import com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPoolManager;
import com.fensalor.util.ThreadPool;

public class ThreadPoolManagerImpl implements ThreadPoolManager {
    private ThreadPoolImpl threadPool;

    public ThreadPoolManagerImpl(ThreadPool tp) {
        this.threadPool = new ThreadPoolImpl(tp);
    }

    public com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool getThreadPool(String threadPoolId)
        throws NoSuchThreadPoolException
    {
        // The id is ignored, so no lookup ever throws NoSuchThreadPoolException.
        return threadPool;
    }

    public com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool getThreadPool(int numericIdForThreadpool)
        throws NoSuchThreadPoolException
    {
        return threadPool;
    }

    public int getThreadPoolNumericId(String threadpoolId) {
        return 0;
    }

    public String getThreadPoolStringId(int numericIdForThreadpool) {
        return "";
    }

    public com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool getDefaultThreadPool() {
        return threadPool;
    }

    public ThreadPoolChooser getThreadPoolChooser(String componentId) {
        return null;
    }

    public ThreadPoolChooser getThreadPoolChooser(int componentIndex) {
        return null;
    }

    public void setThreadPoolChooser(String componentId,
                                     ThreadPoolChooser threadPoolChooser)
    {
    }

    public int getThreadPoolChooserNumericId(String componentId) {
        return 0;
    }
}
