package com.fensalor.util;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Deregisters the JDBC drivers that an application's class loader registered, so that the loader
 * can be collected after the application stops. Its class bytes are defined anew in each
 * application loader (DynamicClassLoader.exit), so it uses JDK classes only and has no nested
 * classes; DriverManager then shows it the drivers of that loader.
 */
public class JdbcDriverCleaner {

    public JdbcDriverCleaner() {
    }

    public void clean() {
        // Because the class is defined in the application loader, this is that loader.
        ClassLoader loader = getClass().getClassLoader();
        List<Driver> drivers = new ArrayList<Driver>();
        // Drivers are collected first and deregistered in a second pass, after the enumeration is
        // finished.
        for (Enumeration<Driver> e = DriverManager.getDrivers(); e.hasMoreElements();) {
            Driver driver = e.nextElement();
            // Drivers from loaders below the application loader count as well; those of parent
            // loaders stay registered.
            if (isLoadedBy(driver.getClass().getClassLoader(), loader))
                drivers.add(driver);
        }
        for (Driver driver : drivers) {
            try {
                DriverManager.deregisterDriver(driver);
            } catch (SQLException ex) {
                // A failed deregistration is reported and the remaining drivers are still
                // processed.
                System.err.println("Failed to deregister JDBC driver " + driver.getClass().getName() + ": " + ex);
            }
        }
    }

    /**
     * True if cl is the given loader or one of its descendants.
     */
    private static boolean isLoadedBy(ClassLoader cl, ClassLoader loader) {
        for (; cl != null; cl = cl.getParent()) {
            if (cl == loader)
                return true;
        }
        return false;
    }
}
