/*
 * Checks that CountStatisticImpl and BoundedRangeStatisticImpl count as expected and that a
 * bounded range can be copied. It also checks that both time statistics keep exact count, minimum,
 * maximum and total when four threads add times at once and again after reset.
 */
package com.fensalor.management.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void countAndRangeFollowAddAndRemove() {
        CountStatisticImpl count = new CountStatisticImpl("CreateCount", "", "created");
        count.add();
        count.add();
        // Two single adds and add(3) give 5.
        count.add(3);
        assertEquals(5, count.getCount());
        count.reset();
        assertEquals(0, count.getCount());

        BoundedRangeStatisticImpl pool = new BoundedRangeStatisticImpl("PoolSize", "", "size");
        pool.setLowerBound(1);
        pool.setUpperBound(10);
        pool.add();
        pool.add();
        pool.add();
        // Three adds and one remove leave current at 2 and the high water mark at 3, while the low
        // water mark stays at its starting 0.
        pool.remove();
        assertEquals(2, pool.getCurrent());
        assertEquals(3, pool.getHighWaterMark());
        assertEquals(0, pool.getLowWaterMark());
        pool.remove();
        pool.remove();
        pool.remove();
        // Three more removes take current from 2 to -1, and the low water mark follows it.
        assertEquals(-1, pool.getLowWaterMark());
        // reset zeroes current and the high water mark but keeps the upper bound set earlier.
        pool.reset();
        assertEquals(0, pool.getCurrent());
        assertEquals(0, pool.getHighWaterMark());
        assertEquals(10, pool.getUpperBound());

        // The copy must keep the name, the high water mark 7 and the upper bound 100 of the
        // original.
        BoundedRangeStatisticImpl copy = new BoundedRangeStatisticImpl(
            new BoundedRangeStatisticImpl("QueueSize", "", "q", 0, 100, 2, 7, 5));
        assertEquals("QueueSize", copy.getName());
        assertEquals(7, copy.getHighWaterMark());
        assertEquals(100, copy.getUpperBound());
    }

    @Test
    public void timesKeepCountMinMaxAndTotal() throws Exception {
        // Both implementations run the same checks through the TimeStater type.
        TimeStater[] stats = {
            new TimeStatisticImpl("T", "MILLISECOND", "t"),
            new ConcurrentTimeStatisticImpl("C", "MILLISECOND", "c"),
        };
        for (final TimeStater t : stats) {
            assertEquals(0, t.getMinTime());
            assertEquals(0, t.getMaxTime());
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread() {
                    public void run() {
                        // Each thread adds 1 to 1000, so four threads give count 4000, minimum 1,
                        // maximum 1000 and total 4 × 500500 = 2002000.
                        for (long v = 1; v <= 1000; v++)
                            t.addTime(v);
                    }
                };
                threads[i].start();
            }
            for (Thread th : threads)
                th.join();
            assertEquals(4000, t.getCount());
            assertEquals(1, t.getMinTime());
            assertEquals(1000, t.getMaxTime());
            assertEquals(4 * 500500, t.getTotalTime());
            // A single time of 7 must be both minimum and maximum, so reset has to clear the old 1
            // and 1000.
            t.reset();
            t.addTime(7);
            assertEquals(1, t.getCount());
            assertEquals(7, t.getMinTime());
            assertEquals(7, t.getMaxTime());
        }
    }
}
