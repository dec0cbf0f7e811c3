package com.fensalor.util;

import java.io.File;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Callback of FileUtil.browseFile/searchFile; returning true stops the walk.
 */
public interface FileVisitor {

    /**
     * @param file a file under the browsed directory
     * @param name its path relative to that directory, with '/' separators
     */
    boolean accept(File file, String name);

    /**
     * Called for each archive entry, directory entries included; the archive is closed once the
     * walk ends.
     */
    boolean accept(JarFile jar, JarEntry entry);
}
