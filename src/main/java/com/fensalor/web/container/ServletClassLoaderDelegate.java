/*
 * Sets up the class loaders for one web module and fills them from the module's base URL.
 * initialize records the module's context root and parent loader, builds an id from the context
 * root and the application version, and asks the subclass to create its loaders. It then chooses a
 * strategy by URL protocol: an unpacked directory is scanned in place, a packed archive is first
 * extracted to the module's temp directory, and any other protocol only gets a WEB-INF/classes/
 * URL. Jar files and exploded jar directories go to the lib loader and are also recorded in jars,
 * which getJarFiles hands out as an array.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.ParseUtil;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public abstract class ServletClassLoaderDelegate implements IServletClassLoaderDelegate {

    /**
     * the servlet class loader this delegate works for
     */
    protected ServletClassLoader               shellLoader;
    /**
     * server context root of the web module
     */
    protected String                           contextRoot;
    /**
     * identifier of the classloader
     */
    protected String                           classloaderId;
    /**
     * parent of the class loader
     */
    protected ClassLoader                      parentLoader;
    /**
     * all JARs that were added to the class loaders
     */
    protected List<File>                       jars                 = Utils
                                                                            .newList();

    /**
     * Copies each archive entry that ends in .jar and lies under root into dir, keeping the path
     * below root, so "WEB-INF/lib/a/b.jar" becomes dir/a/b.jar. Each copied jar is added to the
     * loader one by one.
     */
    protected void extractEmbededJars(JarFile jar, String root, File dir,
            DynamicClassLoader loader) throws IOException {
        Enumeration<JarEntry> en = jar.entries();
        while (en.hasMoreElements()) {
            JarEntry e = en.nextElement();
            if (!e.isDirectory() && e.getName().endsWith(".jar")
                    && e.getName().startsWith(root)) {
                File file = new File(dir, e.getName().substring(root.length()));
                // Checked before anything is written: a name such as "WEB-INF/lib/../../x.jar"
                // resolves outside dir and aborts the whole extraction with an IOException.
                checkInsideDir(dir, file, e);
                extractJarEntry(jar, e, file);
                loader.addFile(file);
                jars.add(file);
            }
        }
    }

    /**
     * Unlike the jar variant, this copies every file entry under root, resources as well as .class
     * files. It then adds dir itself once as a single class path root, even when no entry matched.
     */
    protected void extractEmbededClasses(JarFile jar, String root, File dir,
            DynamicClassLoader loader) throws IOException {
        Enumeration<JarEntry> en = jar.entries();
        while (en.hasMoreElements()) {
            JarEntry e = en.nextElement();
            if (!e.isDirectory() && e.getName().startsWith(root)) {
                File file = new File(dir, e.getName().substring(root.length()));
                checkInsideDir(dir, file, e);
                extractJarEntry(jar, e, file);
            }
        }
        loader.addFile(dir);
    }

    private static void checkInsideDir(File dir, File file, JarEntry entry)
            throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/tmp/classes2" from passing the prefix
        // test for "/tmp/classes".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Entry is outside of the target directory: "
                    + entry.getName());
        }
    }

    private void extractJarEntry(JarFile jar, JarEntry entry, File file)
            throws IOException {
        File d = file.getParentFile();
        // Missing parent directories are created first, so nested entries such as "com/x/A.class"
        // can be written.
        if (d != null && !d.exists() && !d.mkdirs()) {
            throw new IOException("Cannot create directory " + d.getPath());
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = jar.getInputStream(entry);
            out = new FileOutputStream(file);
            FileUtil.copy(in, out);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Names are sorted so the order in which jars are added does not depend on the order the file
     * system lists them. A directory whose name ends in .jar is added whole as an exploded jar.
     * Other directories are searched recursively, and files without a .jar suffix are skipped. If
     * dir is not a directory or cannot be listed, list returns null and nothing is added.
     */
    protected void addJars(File dir, DynamicClassLoader loader)
            throws IOException {
        String[] filenames = dir.list();
        if (filenames != null) {
            Arrays.sort(filenames);
            for (String name : filenames) {
                File file = new File(dir, name);
                if (file.isDirectory()) {
                    if (name.endsWith(".jar")) {
                        loader.addFile(file);
                        jars.add(file);
                    } else {
                        addJars(file, loader);
                    }
                } else if (name.endsWith(".jar")) {
                    loader.addFile(file);
                    jars.add(file);
                }
            }
        }
    }

    @Override
    public void initialize(ServletClassLoader loader, ClassLoader parent,
            WebModule webapp, URL baseURL) throws IOException {
        this.shellLoader = loader;
        this.contextRoot = webapp.getServerContextRoot();
        this.parentLoader = parent;
        String version = webapp.getApplication().getObjectVersion();
        classloaderId = contextRoot
                + ((version != null) ? (J2EEApplication.VERSION_SEPARATOR + version)
                        : "");
        // This call comes before the two getters are read, and it receives the versioned id.
        initClassLoaders(contextRoot, classloaderId, parentLoader);
        DynamicClassLoader libLoader = getLibLoader();
        DynamicClassLoader clazzLoader = getClassesLoader();
        // For a jar: URL the archive is extracted. For any other protocol only WEB-INF/classes/ is
        // added, and no lib jars are loaded.
        if (baseURL.getProtocol().equals("file")) {
            processFileProtocol(webapp, baseURL, libLoader, clazzLoader);
        } else if (baseURL.getProtocol().equals("jar")) {
            processJarProtocol(webapp, baseURL, libLoader, clazzLoader);
        } else {
            processUnkownProtocol(baseURL, clazzLoader);
        }
    }

    @Override
    public abstract DynamicClassLoader getClassesLoader();

    protected abstract DynamicClassLoader getLibLoader();

    protected abstract void initClassLoaders(String contextRoot, String id,
            ClassLoader parent);

    @Override
    public File[] getJarFiles() {
        // Returns a new array each call, so callers cannot change jars through it.
        File[] files = new File[jars.size()];
        jars.toArray(files);
        return files;
    }

    protected void processUnkownProtocol(URL baseURL, DynamicClassLoader loader)
            throws MalformedURLException {
        loader.addURL(new URL(baseURL, "WEB-INF/classes/"));
    }

    protected void processJarProtocol(WebModule webapp, URL baseURL,
            DynamicClassLoader sLoader, DynamicClassLoader dLoader)
            throws IOException {
        File tmpdir = webapp.getTempDir();
        File classdir = new File(tmpdir, "classes");
        File libdir = new File(tmpdir, "lib");
        // Output from an earlier deployment is deleted first, so entries removed from the archive
        // do not stay on the class path.
        FileUtil.removeDir(classdir);
        FileUtil.removeDir(libdir);
        JarURLConnection juc = (JarURLConnection) baseURL.openConnection();
        JarFile jar = juc.getJarFile();
        extractEmbededClasses(jar, "WEB-INF/classes/", classdir, dLoader);
        extractEmbededJars(jar, "WEB-INF/lib/", libdir, sLoader);
    }

    protected void processFileProtocol(WebModule webapp, URL baseURL,
            DynamicClassLoader sLoader, DynamicClassLoader dLoader)
            throws MalformedURLException, IOException {
        dLoader.addURL(new URL(baseURL, "WEB-INF/classes/"));
        String path = baseURL.getFile();
        // The URL path is still percent-encoded, e.g. "%20" for a space, and must be decoded
        // before it can be used as a file name.
        path = ParseUtil.decode(path);
        File basedir = new File(path);
        File libdir = new File(basedir, "WEB-INF" + File.separator + "lib");
        String[] folders;
        // A comma-separated list of subfolders of WEB-INF/lib; "a,b" scans WEB-INF/lib/a and then
        // WEB-INF/lib/b. If the parameter is absent it becomes "sp". Missing folders are skipped.
        String preferstr = webapp.getInitParameter("preferLibFolder");
        if(preferstr == null ){
            preferstr = "sp";
        }
        folders = preferstr.split(",");
        for (String tmp : folders) {
            File tmpdir = new File(libdir, tmp);
            if (tmpdir.exists() && tmpdir.isDirectory()) {
                addJars(tmpdir, sLoader);
            }
        }
        // add share libs
        String sharelib0 = webapp.getInitParameter("com.fensalor.webapp.sharelib");
        String sharelib1 = System.getProperty("com.fensalor.webapp.sharelib");
        // Joins the init parameter and the system property: "x" and "y" give "x,y". With only the
        // parameter the string becomes "x,", and split drops the trailing empty piece. Each entry
        // may be a directory to scan or a single file, which is added as-is.
        String sharelib = (sharelib0 != null) ? sharelib0 + ","  : "";
        sharelib += (sharelib1 != null) ? sharelib1 : "";
        if (!sharelib.equals("")) {
            folders = sharelib.split(",");
            for (String tmp : folders) {
                File tmpdir = new File(tmp);
                if (tmpdir.exists()) {
                    if (tmpdir.isDirectory()) {
                        addJars(tmpdir, sLoader);
                    } else {
                        sLoader.addFile(tmpdir);
                        jars.add(tmpdir);
                    }
                }
            }
        }
        // add jars under WEB-INF/lib
        if (libdir.isDirectory()) {
            addJars(libdir, sLoader);
        }
    }

    /**
     * Returns true if the given class was loaded by one of this web module's loaders.
     * 
     * @param c
     *            the class
     */
    @Override
    public boolean isLoadedClass(Class<?> c) {
        ClassLoader cl = c.getClassLoader();
        // Compares the class's defining loader by reference with the lib, classes and JSP loaders,
        // so a class from the parent loader gives false.
        return cl == getLibLoader() || cl == getClassesLoader()
                || cl == getJspLoader();
    }

    @Override
    public Package getPackage(String name) {
        Package pkg = null;
        if (getClassesLoader() != null) {
            pkg = getClassesLoader().getPackage(name);
        }
        if (pkg == null && getJspLoader() != null) {
            pkg = getJspLoader().getPackage(name);
        }
        return pkg;
    }
}
