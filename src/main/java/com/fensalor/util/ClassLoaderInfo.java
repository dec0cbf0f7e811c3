/*
 * Serializable description of one class loader: its implementation class name, an identifying
 * number and the URLs it loads from; subclasses add application and web-module details.
 */
package com.fensalor.util;

import java.io.Serializable;
import java.net.URL;

public class ClassLoaderInfo implements Serializable {
    /**
     * Loader kind codes: APPLICATION is 0 and the others are distinct powers of two.
     */
    public static final int APPLICATION = 0;

    public static final int EJB = 1;

    public static final int WEB_LIB = 2;

    public static final int WEB_CLASSES = 4;

    public static final int WEB_JSP = 8;

    public static final int SYSTEM = 0x10;

    private String className;

    private int sysIdentify;

    private URL[] loadRange;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getSysIdentify() {
        return sysIdentify;
    }

    public void setSysIdentify(int sysIdentify) {
        this.sysIdentify = sysIdentify;
    }

    public URL[] getLoadRange() {
        return loadRange;
    }

    public void setLoadRange(URL[] loadRange) {
        this.loadRange = loadRange;
    }
}
