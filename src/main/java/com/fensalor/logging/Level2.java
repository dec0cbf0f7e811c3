/*
 * Adds levels ranked by value against the standard ones: FATAL 1100 above SEVERE 1000, ERROR 950
 * below SEVERE, NOTICE 850 between INFO 800 and WARNING 900, DEBUG 600 above FINE 500, TRACE 400
 * equal to FINER.
 */
package com.fensalor.logging;

import java.util.logging.Level;

public class Level2 extends Level {

    /**
     * Bundle that getLocalizedName uses to look up these level names.
     */
    private final static String defaultBundle = "com.fensalor.logging.LocalStrings";

    public static final Level FATAL = new Level2("FATAL", 1100, defaultBundle);
    public static final Level ERROR = new Level2("ERROR", 950, defaultBundle);
    public static final Level NOTICE = new Level2("NOTICE", 850, defaultBundle);
    public static final Level DEBUG = new Level2("DEBUG", 600, defaultBundle);
    public static final Level TRACE = new Level2("TRACE", 400, defaultBundle);

    protected Level2(String name, int value) {
        super(name, value, null);
    }

    protected Level2(String name, int value, String resourceBundleName) {
        super(name, value, resourceBundleName);
    }

}
