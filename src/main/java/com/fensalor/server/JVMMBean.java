package com.fensalor.server;

import com.fensalor.management.J2EEManagedObjectMBean;
import com.fensalor.management.StatisticsProvider;

import java.util.Map;

/**
 * The MBean interface exposed by the JVM implementation.
 *
 */
public interface JVMMBean extends J2EEManagedObjectMBean, StatisticsProvider {
    // Attributes
    /**
     * Get the version of Java used by this JVM.
     */
    String getJavaVersion();

    /**
     * Returns the Java vendor that is used by this JVM.
     */
    String getJavaVendor();

    /**
     * Returns the network node on which the JVM is running.
     */
    String getNode();

    /**
     * Returns the name of the JVM on which this node is running.
     */
    String getVmName();

    /**
     * Returns the Java vendor name of this running JVM instance
     */
    String getVmVendor();

    /**
     * Returns the version of the Java VM
     */
    String getVmVersion();

    /**
     * Returns the name of the operating system on which this JVM is running.
     */
    String getOsName();

    /**
     * Returns the version of the operating system on which this JVM is running.
     */
    String getOsVersion();

    /**
     * Returns the architecture of the operating system on which this JVM is
     * running.
     */
    String getOsArch();

    /**
     * Returns the name and version of the operating system on which the JVM is
     * running.
     */
    String getOperatingSystem();

    /**
     * Returns the Java classpath used by this JVM.
     */
    String getClassPath();

    /**
     * Returns the Java library path used by this JVM.
     */
    String getLibraryPath();

    /**
     * Returns the Java boot classpath used by this JVM.
     */
    String getBootClassPath();

    /**
     * Returns the map of system properties for this JVM.
     */
    Map<String, String> getSystemProperties();

    /**
     * Returns the number of available processors.
     */
    int getAvailableProcessors();

    /**
     * @return the active threads in this jvm.
     */
    int getActiveThreadCount();

    /**
     * @return the total amount of memory available for the jvm's heap.
     */
    long getTotalHeapSize();

    /**
     * @return the amount of memory used for the jvm's heap.
     */
    long getCurrentHeapSize();

    /**
     * @return the time since the jvm was started (in milliseconds);
     */
    long getUpTime();

    // Operations
    void runGarbageCollector();

    /**
     * Asks the JVM to run pending finalizers, for use together with runGarbageCollector.
     */
    void runFinalization();
}
