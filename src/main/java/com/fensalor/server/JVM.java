/*
 * Reports the running JVM's identity, environment and resource figures as a managed object, built
 * with the runtime MXBean name and J2EEServer.OBJECT_NAME. Each getter reads live values from
 * system properties, Runtime or the platform MXBeans on every call, so nothing is cached but the
 * stats holder. getStats refreshes that shared holder before returning it.
 */
package com.fensalor.server;

import com.fensalor.management.J2EEManagedObject;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Map;
import java.util.TreeMap;

/**
 * The JSR-77 JVM object of the running server, read from the JDK's runtime beans.
 */
public class JVM extends J2EEManagedObject implements JVMMBean {
    /**
     * One JVMStats per JVM object, updated in place by getStats, so every caller gets the same
     * instance.
     */
    private final JVMStats stats = new JVMStats(this);

    public JVM() {
        super("JVM", ManagementFactory.getRuntimeMXBean().getName(), J2EEServer.OBJECT_NAME);
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public String getNode() {
        return Config.getLocalHost();
    }

    public String getVmName() {
        return System.getProperty("java.vm.name");
    }

    public String getVmVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public String getVmVersion() {
        return System.getProperty("java.vm.version");
    }

    public String getOsName() {
        return System.getProperty("os.name");
    }

    public String getOsVersion() {
        return System.getProperty("os.version");
    }

    public String getOsArch() {
        return System.getProperty("os.arch");
    }

    /**
     * Joins name and version with one space, e.g. "Linux" and "5.15" give "Linux 5.15".
     */
    public String getOperatingSystem() {
        return getOsName() + " " + getOsVersion();
    }

    public String getClassPath() {
        return System.getProperty("java.class.path");
    }

    public String getLibraryPath() {
        return System.getProperty("java.library.path");
    }

    public String getBootClassPath() {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        // The check must come first: getBootClassPath throws UnsupportedOperationException when
        // the bean reports no support.
        if (rt.isBootClassPathSupported())
            return rt.getBootClassPath();
        // Since JDK 9 only the -Xbootclasspath/a part is visible.
        return System.getProperty("jdk.boot.class.path.append");
    }

    public Map<String, String> getSystemProperties() {
        // The TreeMap copy sorts properties by key and is detached from the bean's map.
        return new TreeMap<String, String>(ManagementFactory.getRuntimeMXBean().getSystemProperties());
    }

    public int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public int getActiveThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    public long getTotalHeapSize() {
        return Runtime.getRuntime().totalMemory();
    }

    public long getCurrentHeapSize() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is allocated minus free, e.g. 512 MB total with 200 MB free gives 312 MB.
        return rt.totalMemory() - rt.freeMemory();
    }

    public long getUpTime() {
        // Milliseconds since the JVM started.
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    public void runGarbageCollector() {
        System.gc();
    }

    public void runFinalization() {
        System.runFinalization();
    }

    public JVMStats getStats() {
        stats.update();
        return stats;
    }
}
