/*
 * Detects SIP servlet applications by looking for WEB-INF/sip.xml. A directory is checked for that
 * path with platform separators, and any other existing file is opened as a jar and searched for
 * the entry. Null, missing or unreadable files give false, and an opened jar is always closed.
 */
package com.fensalor.web.sip;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Tells SIP servlet applications apart: a module (directory or archive) holding the SIP deployment
 * descriptor WEB-INF/sip.xml.
 */
public class SipApplicationModuleUtils {
    /**
     * Uses '/', as jar entry names do; the directory check converts it.
     */
    static final String SIP_DD = "WEB-INF/sip.xml";

    private SipApplicationModuleUtils() {
    }

    public static boolean isSipServlet(File file) {
        if (file == null || !file.exists())
            return false;
        if (file.isDirectory())
            return new File(file, SIP_DD.replace('/', File.separatorChar)).isFile();
        JarFile jar = null;
        try {
            jar = new JarFile(file);
            return jar.getEntry(SIP_DD) != null;
        } catch (IOException ex) {
            return false;
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
