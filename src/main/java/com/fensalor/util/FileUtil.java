package com.fensalor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

/**
 * File, directory, archive and URL helpers.
 */
public final class FileUtil {
    private static final JarURLStreamHandler jarHandler = new JarURLStreamHandler();

    private FileUtil() {
    }

    // ---- URLs ----

    /**
     * The file: URL of a file; an existing directory gets a trailing slash.
     */
    public static URL getFileURL(File file) {
        try {
            // getAbsoluteFile resolves a relative path against the working directory before it
            // becomes a URL.
            return file.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(file.getPath(), ex);
        }
    }

    /** The URL of the root of an archive file: jar:file:...!/ */
    public static URL getJarURL(File file) {
        return getJarURL(getFileURL(file));
    }

    /**
     * The URL of the root of the archive at url, opened through JarURLStreamHandler (archives
     * shared and closed through JarFileFactory).
     */
    public static URL getJarURL(URL url) {
        try {
            // The "!/" suffix names the archive root; passing jarHandler makes openConnection use
            // it instead of the default jar handler.
            return new URL("jar", null, -1, url.toString() + "!/", jarHandler);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(url.toString(), ex);
        }
    }

    /**
     * Whether the resource at url exists: a file, an archive entry, or anything that can be
     * opened.
     */
    public static boolean exists(URL url) {
        if (url == null)
            return false;
        if ("file".equals(url.getProtocol()))
            return new File(ParseUtil.decode(url.getPath())).exists();
        try {
            URLConnection uc = url.openConnection();
            if (uc instanceof JarURLConnection) {
                JarURLConnection juc = (JarURLConnection) uc;
                // Throws IOException when the archive cannot be opened, which counts as missing; a
                // null entry name means the URL names the archive root.
                juc.getJarFile();
                return juc.getEntryName() == null || juc.getJarEntry() != null;
            }
            // For other protocols, opening a stream is the only test; the stream is closed
            // straight away.
            uc.getInputStream().close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The URLs of the entries of a class path (separated by File.pathSeparator).
     */
    public static URL[] getClassPath(String classpath) {
        List<URL> urls = new ArrayList<URL>();
        for (String s : classpath.split(File.pathSeparator)) {
            s = s.trim();
            // Blank entries, such as those from a doubled separator, are skipped.
            if (s.length() > 0)
                urls.add(getFileURL(new File(s)));
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * Whether uri starts with a scheme ("http:", "file:", "jar:"...). A single letter followed by
     * ':' is taken as a drive letter, not a scheme.
     */
    public static boolean isAbsoluteURI(String uri) {
        if (uri == null || uri.length() == 0 || !Character.isLetter(uri.charAt(0)))
            return false;
        for (int i = 1; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == ':')
                return i > 1;
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.'))
                return false;
        }
        return false;
    }

    /**
     * Resolves "." and ".." segments and repeated slashes of a '/'-separated path ('\' is taken
     * as '/'). A leading or trailing slash is kept; ".." that would climb above the start is
     * dropped for an absolute path and kept for a relative one.
     */
    public static String normalize(String path) {
        if (path == null)
            return null;
        path = path.replace('\\', '/');
        boolean absolute = path.startsWith("/");
        boolean dir = path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..")
                      || path.equals(".") || path.equals("..");
        List<String> parts = new ArrayList<String>();
        for (String p : path.split("/")) {
            if (p.length() == 0 || p.equals("."))
                continue;
            if (p.equals("..")) {
                // ".." removes the last real segment; a leading ".." cannot be removed, so in a
                // relative path it stacks: "../x/../.." gives "../../".
                if (!parts.isEmpty() && !parts.get(parts.size() - 1).equals(".."))
                    parts.remove(parts.size() - 1);
                else if (!absolute)
                    parts.add(p);
            } else {
                parts.add(p);
            }
        }
        StringBuilder sb = new StringBuilder(path.length());
        if (absolute)
            sb.append('/');
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                sb.append('/');
            sb.append(parts.get(i));
        }
        // The slash is added only after a segment, so "/.." gives "/" rather than "//", and "."
        // gives the empty string.
        if (dir && !parts.isEmpty())
            sb.append('/');
        return sb.toString();
    }

    // ---- file content ----

    /** Whether file starts with a zip local header ("PK\3\4"). */
    public static boolean isZipFile(File file) {
        if (!file.isFile())
            return false;
        try {
            InputStream in = new FileInputStream(file);
            try {
                // Reading stops at the first mismatch; an empty file reads -1 and gives false.
                return in.read() == 'P' && in.read() == 'K' && in.read() == 3 && in.read() == 4;
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            return false;
        }
    }

    /** Lower-case hex MD5 digest of the rest of the stream (the stream is not closed). */
    public static String md5(InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                md.update(buf, 0, n);
            return Hex.toHexString(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide MD5, so this is not expected; it is wrapped to keep
            // IOException as the only failure.
            throw new IOException(ex);
        }
    }

    /** CRC-32 of the file's content. */
    public static long checkSum(File file) throws IOException {
        CRC32 crc = new CRC32();
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                crc.update(buf, 0, n);
        } finally {
            in.close();
        }
        return crc.getValue();
    }

    /** Copies the rest of in to out; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }

    /** Copies a file (creating the parent directories of dest), keeping its modification time. */
    public static void copyFile(File src, File dest) throws IOException {
        // getAbsoluteFile gives a bare file name a parent (the working directory); if mkdirs
        // fails, the error surfaces when the output is opened.
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Set after both streams are closed, so no later write changes the time.
        dest.setLastModified(src.lastModified());
    }

    /** Copies the content of directory src into dest (created when missing), recursively. */
    public static void copyDir(File src, File dest) throws IOException {
        dest.mkdirs();
        File[] files = src.listFiles();
        // listFiles gives null when src is not a directory or cannot be read.
        if (files == null)
            throw new IOException("Cannot list directory " + src);
        for (File f : files) {
            File d = new File(dest, f.getName());
            if (f.isDirectory())
                copyDir(f, d);
            else
                copyFile(f, d);
        }
    }

    // ---- removal ----

    public static boolean removeDir(File dir) {
        return removeDir(dir, false);
    }

    /**
     * Deletes a directory with everything in it.
     *
     * @param deleteOnExit whether files that cannot be deleted now (e.g. locked) are marked to
     *        be deleted when the JVM exits
     * @return true when everything was deleted
     */
    public static boolean removeDir(File dir, boolean deleteOnExit) {
        return removeFile(dir, deleteOnExit);
    }

    public static boolean removeFile(File file) {
        return removeFile(file, false);
    }

    /** Deletes a file, or a directory recursively; see removeDir(File, boolean). */
    public static boolean removeFile(File file, boolean deleteOnExit) {
        boolean ok = true;
        File[] files = file.listFiles();
        // A symbolic link to a directory is not followed; only the link itself is deleted, not
        // what it points to.
        if (files != null && !Files.isSymbolicLink(file.toPath())) {
            for (File f : files)
                ok &= removeFile(f, deleteOnExit);
        }
        // Something already gone counts as deleted; the result still reflects the children.
        if (file.delete() || !file.exists())
            return ok;
        if (deleteOnExit)
            file.deleteOnExit();
        // Returns false even when the file was marked for deletion at exit.
        return false;
    }

    /**
     * Creates a new empty directory with a unique name starting with prefix, in parent or, when
     * parent is null, in the system temporary directory.
     */
    public static File makeTempDir(String prefix, File parent) throws IOException {
        if (parent == null)
            return Files.createTempDirectory(prefix).toFile();
        // The parent is created first, because createTempDirectory fails when the given directory
        // does not exist.
        parent.mkdirs();
        return Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }

    // ---- archives ----

    /** Extracts every entry of the archive jarFile into dir, keeping entry times. */
    public static void unpackJarFile(File jarFile, File dir) throws IOException {
        dir.mkdirs();
        JarFile jar = new JarFile(jarFile);
        try {
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                JarEntry entry = en.nextElement();
                File f = new File(dir, entry.getName());
                String base = dir.getCanonicalPath();
                String target = f.getCanonicalPath();
                // The appended separator stops a sibling such as "/out2" from passing as inside
                // "/out". Entries like "../x", or absolute names that resolve outside dir, are
                // rejected before anything is written for them; entries already extracted stay.
                if (!target.equals(base) && !target.startsWith(base + File.separator))
                    throw new IOException("Invalid entry name " + entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Archives need not list a directory entry before its files, so the parent is
                // created here.
                f.getParentFile().mkdirs();
                InputStream in = jar.getInputStream(entry);
                try {
                    OutputStream out = new FileOutputStream(f);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                // -1 means the entry records no time.
                if (entry.getTime() != -1)
                    f.setLastModified(entry.getTime());
            }
        } finally {
            jar.close();
        }
    }

    /** Packs the content of dir into a new archive jarFile (entry names relative to dir). */
    public static void makeJarFile(File jarFile, File dir) throws IOException {
        File parent = jarFile.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
        try {
            // The empty prefix makes names relative, and dir itself gets no entry.
            addToJar(out, dir, "");
        } finally {
            out.close();
        }
    }

    private static void addToJar(JarOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            throw new IOException("Cannot list directory " + dir);
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                // A trailing '/' marks a directory entry in the zip format; it has no content, so
                // it is closed at once.
                JarEntry e = new JarEntry(name + "/");
                e.setTime(f.lastModified());
                out.putNextEntry(e);
                out.closeEntry();
                addToJar(out, f, name + "/");
            } else {
                JarEntry e = new JarEntry(name);
                e.setTime(f.lastModified());
                out.putNextEntry(e);
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        }
    }

    // ---- walking ----

    /**
     * Visits every file under a directory (with its '/'-separated relative path) or every entry
     * of an archive, until the visitor returns true.
     */
    public static void browseFile(File file, FileVisitor visitor) throws IOException {
        walk(file, visitor);
    }

    /**
     * Like browseFile; returns true when the visitor accepted a file or entry, false otherwise
     * or when the file cannot be read.
     */
    public static boolean searchFile(File file, FileVisitor visitor) {
        try {
            return walk(file, visitor);
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean walk(File file, FileVisitor visitor) throws IOException {
        // Anything that is not a directory is opened as an archive, so a plain non-archive file
        // throws IOException, which searchFile turns into false.
        if (file.isDirectory())
            return walkDir(file, "", visitor);
        JarFile jar = new JarFile(file);
        try {
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                // The archive is closed when the walk ends, so a visitor must not keep the JarFile
                // or read from it after returning.
                if (visitor.accept(jar, en.nextElement()))
                    return true;
            }
            return false;
        } finally {
            jar.close();
        }
    }

    private static boolean walkDir(File dir, String prefix, FileVisitor visitor) {
        File[] files = dir.listFiles();
        // An unreadable subdirectory is skipped silently, unlike in copyDir.
        if (files == null)
            return false;
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                if (walkDir(f, name + "/", visitor))
                    return true;
            } else if (visitor.accept(f, name)) {
                return true;
            }
        }
        return false;
    }
}
