/*
 * Resolves and opens jar: URLs of the form jar:<archive url>!/<entry>. parseURL brings an absolute
 * spec, or one relative to an existing jar URL, into that form with dot segments removed from the
 * entry. On first use, each Connection asks the shared JarFileFactory for the archive and looks up
 * the entry. A URL ending at "!/" names the archive itself: it has no entry, cannot be read as a
 * stream and reports a jar content type.
 */
package com.fensalor.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Handler for "jar:" URLs whose archives are opened through JarFileFactory, so that they are
 * shared and can be closed when a module is stopped (JarFileFactory.closeJarFile with the
 * archive's own URL).
 */
public class JarURLStreamHandler extends URLStreamHandler {
    private static final String SEPARATOR = "!/";

    public JarURLStreamHandler() {
    }

    protected URLConnection openConnection(URL u) throws IOException {
        return new Connection(u);
    }

    /**
     * Accepts an absolute spec ("jar:file:/a.jar!/x") and, against a jar URL context, a spec
     * relative to the entry ("y", "../y") or to the archive root ("/y").
     */
    protected void parseURL(URL u, String spec, int start, int limit) {
        // URL has already cut the "#ref" off at limit
        String ref = null;
        int hash = spec.indexOf('#', limit);
        if (hash >= 0)
            ref = spec.substring(hash + 1);
        String rest = spec.substring(start, limit);
        String file;
        // The four characters before start are the spec's own scheme; when they read "jar:" in any
        // case, the rest is taken whole, otherwise it is resolved against the current file of u.
        if (start >= 4 && spec.regionMatches(true, start - 4, "jar:", 0, 4)) {
            // absolute: "jar:<archive url>!/<entry>"
            if (rest.indexOf(SEPARATOR) < 0)
                throw new IllegalArgumentException("no " + SEPARATOR + " in spec " + spec);
            file = rest;
        } else {
            String ctx = u.getFile();
            int sep = ctx == null ? -1 : ctx.indexOf(SEPARATOR);
            if (sep < 0)
                throw new IllegalArgumentException("no " + SEPARATOR + " in context " + ctx);
            // archive keeps the '!' so that entry, which starts with '/', can be appended back:
            // context "file:/a.jar!/x/y.class" and spec "../z" give base "/x/y.class", entry
            // "/x/../z" and file "file:/a.jar!/z".
            String archive = ctx.substring(0, sep + 1);
            String entry;
            if (rest.startsWith("/")) {
                entry = rest;
            } else if (rest.length() == 0) {
                // An empty rest, such as a spec that holds only a ref, keeps the context's entry.
                entry = ctx.substring(sep + 1);
            } else {
                String base = ctx.substring(sep + 1);
                entry = base.substring(0, base.lastIndexOf('/') + 1) + rest;
            }
            file = archive + normalizeEntry(entry);
        }
        setURL(u, "jar", "", -1, null, null, file, null, ref);
    }

    /**
     * Resolves "." and ".." segments of an entry path that starts with "/".
     */
    private static String normalizeEntry(String entry) {
        // The -1 limit keeps trailing empty strings, so a trailing slash survives; parts[0] is the
        // empty string before the leading '/' and is skipped.
        String[] parts = entry.split("/", -1);
        List<String> out = new ArrayList<String>();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            boolean last = i == parts.length - 1;
            if (p.equals(".")) {
                if (last)
                    out.add("");
            } else if (p.equals("..")) {
                if (!out.isEmpty())
                    out.remove(out.size() - 1);
                // A final "." or ".." adds an empty part so that the result ends with '/':
                // "/a/b/.." becomes "/a/", and ".." above the root is dropped, so "/.." becomes
                // "/".
                if (last)
                    out.add("");
            } else {
                out.add(p);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String p : out)
            sb.append('/').append(p);
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static class Connection extends JarURLConnection {
        private JarFile jarFile;
        private JarEntry jarEntry;

        Connection(URL url) throws MalformedURLException {
            super(url);
        }

        public void connect() throws IOException {
            if (connected)
                return;
            // getJarFileURL is the archive's URL before "!/", and getEntryName is null when
            // nothing follows it, so a URL for the archive root connects with no entry.
            jarFile = JarFileFactory.getFactory().getJarFile(getJarFileURL());
            String name = getEntryName();
            if (name != null) {
                jarEntry = jarFile.getJarEntry(name);
                if (jarEntry == null)
                    throw new FileNotFoundException("JAR entry " + name + " not found in " + jarFile.getName());
            }
            // Set only after the entry is found, so a failed connect is retried in full on the
            // next call.
            connected = true;
        }

        public JarFile getJarFile() throws IOException {
            connect();
            return jarFile;
        }

        public JarEntry getJarEntry() throws IOException {
            connect();
            return jarEntry;
        }

        public InputStream getInputStream() throws IOException {
            connect();
            if (jarEntry == null)
                throw new IOException("no entry name specified in " + url);
            return jarFile.getInputStream(jarEntry);
        }

        public long getContentLengthLong() {
            try {
                connect();
            } catch (IOException e) {
                return -1;
            }
            return jarEntry == null ? -1 : jarEntry.getSize();
        }

        public int getContentLength() {
            long len = getContentLengthLong();
            // Lengths beyond the int range are reported as unknown rather than truncated.
            return len > Integer.MAX_VALUE ? -1 : (int) len;
        }

        public long getLastModified() {
            try {
                connect();
            } catch (IOException e) {
                return 0;
            }
            return jarEntry == null ? 0 : jarEntry.getTime();
        }

        public String getContentType() {
            String name = getEntryName();
            // The type comes from the entry name alone, without opening the archive.
            if (name == null)
                return "x-java/jar";
            String type = guessContentTypeFromName(name);
            return type == null ? "content/unknown" : type;
        }
    }
}
