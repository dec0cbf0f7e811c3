package com.fensalor.tools.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * File copy and delete for the domain tools.
 */
public class FileUtil {

    /**
     * Copies srcParent/name to destParent/name; an empty name copies the contents of srcParent
     * into destParent. Excludes are paths relative to the copied root and are skipped with all
     * they hold. File modes (the execute bit of scripts) are kept.
     */
    public static void copy(File srcParent, String name, File destParent, List<File> excludes) throws IOException {
        // With an empty name the copy root is the parent itself, so excludes are relative to
        // srcParent.
        File src = name.length() == 0 ? srcParent : new File(srcParent, name);
        File dest = name.length() == 0 ? destParent : new File(destParent, name);
        copy(src, dest, "", excludes);
    }

    private static void copy(File src, File dest, String relative, List<File> excludes) throws IOException {
        // Compared with File.equals against a path joined by File.separator. Example: child
        // "x.jar" of "lib" gives "lib/x.jar" on Unix.
        if (excludes != null && excludes.contains(new File(relative))) {
            return;
        }
        if (src.isDirectory()) {
            dest.mkdirs();
            // list() returns null for an unreadable directory, which then leaves an empty
            // directory at dest.
            String[] names = src.list();
            if (names != null) {
                for (String child : names) {
                    String path = relative.length() == 0 ? child : relative + File.separator + child;
                    copy(new File(src, child), new File(dest, child), path, excludes);
                }
            }
        } else {
            if (!src.exists()) {
                throw new IOException(src + " does not exist");
            }
            // The absolute form gives a bare relative name a parent directory to create.
            dest.getAbsoluteFile().getParentFile().mkdirs();
            // COPY_ATTRIBUTES keeps modes and timestamps, and REPLACE_EXISTING overwrites files
            // already at dest.
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Deletes a file or a directory tree; a symbolic link is removed, not what it points to.
     */
    public static boolean del(File file) {
        // Without the link check, removing a link to a directory would empty its target.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    del(child);
                }
            }
        }
        // Reports only whether this file went. A child that could not be deleted leaves the
        // directory non-empty, so this returns false.
        return file.delete();
    }
}
