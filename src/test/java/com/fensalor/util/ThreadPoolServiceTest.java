/*
 * Loads two thread pools, a plain one and a self-tuning one, as services from a CONFIG document
 * written to a temporary file. The ServiceManager is registered in a fresh MBeanServer and handed
 * to Config; the test then sets and reads the pools' attributes through JMX and runs tasks through
 * ThreadPoolService.getThreadPool. The other two tests build a SelfTuneThreadPool directly, start
 * it, and stop it in finally so its workers do not outlive the test.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

public class ThreadPoolServiceTest {

    @Test
    public void poolsAnswerTheirMBeanAttributes() throws Exception {
        // A new MBeanServer rather than the platform one, so the pool names registered here cannot
        // clash with other tests. A null name on registerMBean leaves it to the manager itself to
        // supply its ObjectName.
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ServiceManager sm = new ServiceManager();
        mbs.registerMBean(sm, null);
        Config.setServiceManager(sm);
        File conf = File.createTempFile("fensalor", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        w.write("<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=Plain\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.SelfTuneThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=Tuned\"/>\n"
                + "</CONFIG>\n");
        w.close();
        // Each entry is either a Throwable for a service that failed to load or a ServiceInstance;
        // a failure is rethrown so the test stops there, and each loaded service is started before
        // its MBean is used.
        for (Object o : sm.loadServicesFromURL(conf.toURI().toURL())) {
            if (o instanceof Throwable) {
                throw new Exception((Throwable) o);
            }
            ((Service) ((ServiceInstance) o).getInstance()).start();
        }
        for (String name : new String[] {"Plain", "Tuned"}) {
            ObjectName on = new ObjectName("fensalor:service=ThreadPool,name=" + name);
            // Both pool classes must keep a set value, read back unchanged, for MaxThreads and
            // IdleTimeout.
            mbs.setAttribute(on, new Attribute("MaxThreads", 12));
            assertEquals(12, mbs.getAttribute(on, "MaxThreads"));
            mbs.setAttribute(on, new Attribute("IdleTimeout", 30));
            assertEquals(30, mbs.getAttribute(on, "IdleTimeout"));

            final CountDownLatch done = new CountDownLatch(3);
            ThreadPool pool = ThreadPoolService.getThreadPool(name);
            for (int i = 0; i < 3; i++) {
                pool.run(new Runnable() {
                    public void run() {
                        done.countDown();
                    }
                });
            }
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // The latch opens inside the task body, and the processed count can be updated after
            // that, so the count is polled for up to 50 times 100 ms before the exact value 3 is
            // asserted.
            for (int i = 0; i < 50 && (Long) mbs.getAttribute(on, "ProcessedCount") < 3; i++) {
                Thread.sleep(100);
            }
            assertEquals(3L, mbs.getAttribute(on, "ProcessedCount"));
            // At least one worker thread was created to run the three tasks.
            assertTrue((Integer) mbs.getAttribute(on, "CreateCount") >= 1);
            CompositeData stats = (CompositeData) mbs.getAttribute(on, "StatsData");
            // StatsData must come back as composite data with at least one item.
            assertTrue(stats.getCompositeType().keySet().size() > 0);
        }
        // neither the name nor "default" is there
        try {
            ThreadPoolService.getThreadPool("Missing");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void tuningAfterMaxThreadsIsLoweredBelowThePoolSize() {
        SelfTuneThreadPool pool = new SelfTuneThreadPool("Lowered");
        pool.start();
        try {
            // Growing the pool to 10 and then lowering the maximum to 5 leaves it above its
            // maximum; the test passes if the further growth of 1 does not throw.
            pool.incrPoolSize(10);
            pool.setMaxThreads(5);
            // the tuner grows a pool whose maximum was lowered below its size
            pool.incrPoolSize(1);
        } finally {
            pool.stop();
        }
    }

    @Test
    public void standbyThreadTakesTheNextTask() throws Exception {
        SelfTuneThreadPool pool = new SelfTuneThreadPool("Standby");
        // A short idle timeout makes the one worker go idle and move to standby soon after its
        // first task.
        pool.setIdleTimeout(10);
        pool.start();
        try {
            final CountDownLatch done = new CountDownLatch(2);
            Runnable task = new Runnable() {
                public void run() {
                    done.countDown();
                }
            };
            pool.run(task);
            // the idle worker leaves the executor and parks in standby
            for (int i = 0; i < 100 && pool.getStandbyCount() == 0; i++) {
                Thread.sleep(20);
            }
            assertEquals(1, pool.getStandbyCount());
            pool.run(task);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // A create count of 1 after two tasks shows that the second task ran on the standby
            // thread and no new one was made.
            assertEquals(1, pool.getCreateCount());
        } finally {
            pool.stop();
        }
    }
}
