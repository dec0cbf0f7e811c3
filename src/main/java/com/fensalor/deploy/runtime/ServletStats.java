/*
 * Collects per-servlet runtime statistics (create count, destroy count and service-method timing)
 * as the JSR-77 ServletStats type, with add methods for recording and lookups by name. The three
 * statistic objects are fixed when the object is created and are also held in the statistics array
 * in that order, which the name-based methods walk.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.statistics.ConcurrentTimeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.TimeStater;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class ServletStats implements javax.management.j2ee.statistics.ServletStats, Serializable {
    private CountStatisticImpl createCount = new CountStatisticImpl(
            "CreateCount", "", "Number of times the servlet is created");
    private CountStatisticImpl destroyCount = new CountStatisticImpl(
            "DestroyCount", "", "Number of times the servlet is destroyed");
    private TimeStater serviceTime = new ConcurrentTimeStatisticImpl(
            "ServiceTime", "MILLISECOND", "Execution time of the servlets service method");

    /**
     * The order here sets the order of getStatisticNames and getStatistics: CreateCount,
     * DestroyCount, ServiceTime.
     */
    private Statistic[] statistics = {
        createCount, destroyCount, serviceTime
    };

    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i=0; i < names.length; i++) {
            names[i] = statistics[i].getName();
        }
        return names;
    }

    public Statistic[] getStatistics() {
        // Cloning copies only the array; its elements are the live statistic objects, which keep
        // changing as calls are recorded.
        return statistics.clone();
    }

    /**
     * Linear search by exact name; an unknown name returns null and a null name throws
     * NullPointerException.
     */
    public Statistic getStatistic(String name) {
        for (int i=0; i < statistics.length; i++) {
            if (name.equals(statistics[i].getName())) {
                return statistics[i];
            }
        }
        return null;
    }

    public CountStatistic getCreateCount() {
        return createCount;
    }

    public void addCreateCount() {
        createCount.add();
    }

    public CountStatistic getDestroyCount() {
        return destroyCount;
    }

    public void addDestroyCount() {
        destroyCount.add();
    }

    public TimeStatistic getServiceTime() {
        return serviceTime;
    }

    public void addServiceTime(long time) {
        serviceTime.addTime(time);
    }
}
