/*
 * Writes a directory tree into a zip stream and unpacks a zip stream into a directory. zip walks
 * the tree depth first and names each entry prefix plus its '/'-joined path relative to the root.
 * unzip recreates those entries below a destination and refuses any entry that would land outside
 * it. Both share one buffer-copy helper that closes neither stream, so the caller owns and closes
 * zis and zos.
 */
package com.fensalor.tools.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip packing and unpacking for the node installer.
 */
public class ZipUtil {

    /**
     * Unpacks every entry of zis below dest.
     */
    public static void unzip(ZipInputStream zis, File dest) throws IOException {
        // Each entry is resolved and checked before anything is written, so an entry that fails
        // the check stops the whole unpack with nothing created for it.
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(dest, entry.getName());
            String base = dest.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Canonical paths resolve '..' and links; for dest /d, the entry "../x" gives /x,
            // which is neither /d nor under "/d/", and is rejected.
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new IOException("Zip entry outside destination directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parent folders are created here because a file entry may come before, or
                // without, its directory entry.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // copy reads zis until the current entry ends, not the whole archive.
                    copy(zis, out);
                } finally {
                    out.close();
                }
            }
            zis.closeEntry();
        }
    }

    /**
     * Adds the contents of dir to zos, each entry named prefix plus its path relative to dir.
     * Excludes are paths relative to dir and are left out with all they hold.
     */
    public static void zip(ZipOutputStream zos, File dir, String prefix, List<File> excludes) throws IOException {
        zip(zos, dir, prefix, "", excludes);
    }

    private static void zip(ZipOutputStream zos, File dir, String prefix, String relative, List<File> excludes) throws IOException {
        String[] names = dir.list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            // relative already ends with '/' below the root, so a file run.sh in folder bin gives
            // path "bin/run.sh", which is also the key checked against excludes.
            String path = relative + name;
            if (excludes != null && excludes.contains(new File(path))) {
                continue;
            }
            File file = new File(dir, name);
            if (file.isDirectory()) {
                // The trailing '/' marks a directory entry, which is what isDirectory tests when
                // unzip reads it back; with prefix "node/" this entry is "node/bin/". prefix is
                // prepended as is, so it needs its own trailing '/' to act as a folder.
                zos.putNextEntry(new ZipEntry(prefix + path + "/"));
                zos.closeEntry();
                zip(zos, file, prefix, path + "/", excludes);
            } else {
                zos.putNextEntry(new ZipEntry(prefix + path));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
