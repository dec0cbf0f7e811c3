package com.fensalor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.nio.file.InvalidPathException;
import java.security.CodeSigner;
import java.security.CodeSource;

/**
 * Class loader over a search path of directories and archives. Besides the usual search it can
 * look in the directories of the path only ("file loaders"): a name missed once is looked up
 * again there alone, since classes and resources can be added to a directory later while an
 * archive stays as it was.
 */
public class UCPClassLoader extends URLClassLoader {

    public UCPClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }

    /**
     * Returns the directory of a "file:" URL ending in "/", or null for any other entry.
     */
    private static File getDirectory(URL url) {
        // Like URLClassLoader, only a "file:" URL ending in "/" is treated as a directory; any
        // other entry is an archive and is skipped.
        if (!"file".equals(url.getProtocol()) || !url.getFile().endsWith("/"))
            return null;
        // The URL path is percent-encoded: "/my%20dir/" must become "/my dir/" before it names a
        // file.
        String path = ParseUtil.decode(url.getFile());
        return new File(path.replace('/', File.separatorChar));
    }

    private static File findInDirectory(File dir, String name) {
        // Names are relative to the search path entry; a leading "/" finds nothing.
        if (name.startsWith("/"))
            return null;
        File f = new File(dir, name.replace('/', File.separatorChar));
        try {
            // "../" in the name must not lead out of the directory
            if (!f.toPath().normalize().startsWith(dir.toPath().normalize()))
                return null;
        } catch (InvalidPathException e) {
            // A name that cannot form a path on this platform is treated as absent instead of
            // failing.
            return null;
        }
        // A directory of that name does not count as a resource.
        return f.isFile() ? f : null;
    }

    /**
     * Finds the resource in the directories of the search path only.
     */
    protected URL findResourceInFileLoaders(String name) {
        for (URL url : getURLs()) {
            File dir = getDirectory(url);
            if (dir == null)
                continue;
            File f = findInDirectory(dir, name);
            if (f != null) {
                try {
                    return f.toURI().toURL();
                } catch (MalformedURLException e) {
                    // not expected for a file that exists
                }
            }
        }
        return null;
    }

    /**
     * Finds and defines the class from the directories of the search path only.
     */
    protected Class<?> findClassInFileLoaders(String name) throws ClassNotFoundException {
        // "a.b.C" becomes "a/b/C.class".
        String path = name.replace('.', '/').concat(".class");
        for (URL url : getURLs()) {
            File dir = getDirectory(url);
            if (dir == null)
                continue;
            File f = findInDirectory(dir, path);
            if (f == null)
                continue;
            byte[] b;
            try {
                b = readFully(f);
            } catch (IOException e) {
                // A class file that cannot be read is reported as not found, with the read error
                // as cause.
                throw new ClassNotFoundException(name, e);
            }
            int i = name.lastIndexOf('.');
            // Classes of the unnamed package (no '.' in the name) get no package.
            if (i > 0) {
                String pkg = name.substring(0, i);
                if (getDefinedPackage(pkg) == null) {
                    try {
                        // The package gets no specification or implementation data and is not
                        // sealed.
                        definePackage(pkg, null, null, null, null, null, null, null);
                    } catch (IllegalArgumentException e) {
                        // defined meanwhile by another thread
                    }
                }
            }
            // defineClass throws LinkageError when this loader already defined the name, so this
            // is for names not yet loaded here.
            return defineClass(name, b, 0, b.length, new CodeSource(url, (CodeSigner[]) null));
        }
        // No directory of the search path holds the class; archives are never consulted here.
        throw new ClassNotFoundException(name);
    }

    private static byte[] readFully(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
