/*
 * Tests the service that reports and stops tasks that run too long on the thread pool. The first
 * test loads a thread pool and the tracer from a config that sets LongThreadTime to 100 and
 * LongThreadCheckInterval to 60000, turns tracing on through JMX, and runs a task that sleeps. It
 * then finds the task by thread id, lists it and stops it. The static beforeTaskExecute and
 * afterTaskExecute hooks and the shared LONG_TASK_CACHE are also called and read directly. The
 * second test turns tracing on and off on a directly built service across a stop.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class StuckTracerServiceTest {

    @Test
    public void reportsAndStopsALongTask() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ServiceManager sm = new ServiceManager();
        mbs.registerMBean(sm, null);
        Config.setServiceManager(sm);
        File conf = File.createTempFile("fensalor", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        // The pool comes first in the file, so it is element 0 of the loaded list and is started
        // before the tracer.
        w.write("<CONFIG>\n<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=default\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.StuckTracerService\">\n"
                + "  <ATTRIBUTE NAME=\"LongThreadTime\" VALUE=\"100\"/>\n"
                + "  <ATTRIBUTE NAME=\"LongThreadCheckInterval\" VALUE=\"60000\"/>\n"
                + "</SERVICE>\n</CONFIG>\n");
        w.close();
        List<?> loaded = sm.loadServicesFromURL(conf.toURI().toURL());
        Service pool = (Service) ((ServiceInstance) loaded.get(0)).getInstance();
        Service service = (Service) ((ServiceInstance) loaded.get(1)).getInstance();
        pool.start();
        service.start();
        ObjectName on = StuckTracerService.OBJECT_NAME;

        final CountDownLatch running = new CountDownLatch(1);
        // The task stores its own thread in this one-slot array; the latch ensures the store has
        // happened before the test reads it.
        final Thread[] worker = new Thread[1];
        Runnable stuckTask = new Runnable() {
            public void run() {
                worker[0] = Thread.currentThread();
                running.countDown();
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException ex) {
                }
            }
        };
        // tracing is off: the hook keeps nothing
        StuckTracerService.beforeTaskExecute(Thread.currentThread(), null);
        assertTrue(StuckTracerService.LONG_TASK_CACHE.isEmpty());

        mbs.setAttribute(on, new Attribute("LongThreadTracerAllow", true));
        ThreadPoolService.getThreadPool("default").run(stuckTask);
        running.await();
        Thread stuck = worker[0];
        // After 300 ms the task is well past the 100 ms LongThreadTime, and findLongThread reports
        // its name and a stack trace that contains the sleep call.
        Thread.sleep(300);
        Map<String, String> found = (Map<String, String>) mbs.invoke(on, "findLongThread",
                new Object[] {stuck.getId()}, new String[] {Long.class.getName()});
        assertEquals(stuck.getName(), found.get("threadName"));
        assertTrue(found.get("stackTrace").contains("sleep"));
        assertEquals(1, ((List) mbs.invoke(on, "findLongThreads", null, null)).size());

        // The task returns on InterruptedException; join waits up to 10 s for the thread to end,
        // and after that findLongThread returns null.
        mbs.invoke(on, "stopLongThread", new Object[] {stuck.getId()}, new String[] {Long.class.getName()});
        stuck.join(10000);
        assertFalse(stuck.isAlive());
        assertNull(mbs.invoke(on, "findLongThread", new Object[] {stuck.getId()}, new String[] {Long.class.getName()}));

        // a task that ends in time leaves nothing behind
        StuckTracerService.beforeTaskExecute(Thread.currentThread(), null);
        StuckTracerService.afterTaskExecute(Thread.currentThread().getId());
        assertTrue(StuckTracerService.LONG_TASK_CACHE.isEmpty());
        // The tracer is stopped before the pool it watches.
        service.stop();
        pool.stop();
    }

    @Test
    public void tracingIsSwitchedOffAndOnAfterAStop() throws Exception {
        // Built without JMX or a pool; after stop, tracing can still be turned off and on and
        // reads back true, and the last call turns it off again.
        StuckTracerService service = new StuckTracerService();
        service.start();
        service.setLongRequestTracerAllow(true);
        service.stop();
        service.setLongRequestTracerAllow(false);
        service.setLongRequestTracerAllow(true);
        assertTrue(service.getLongRequestTracerAllow());
        service.setLongRequestTracerAllow(false);
    }
}
