/*
 * Maps request-style names such as "/img/a.png" onto resources held in a plain directory, inside a
 * jar archive (optionally under an inner root folder), or at any other URL. The constructor picks
 * one Loader subclass from the base URL, and every lookup goes through it. Each Loader produces
 * its own Resource kind, and each resource builds ResourceAttributes from itself. Directory
 * listings come from the loader too: the file loader lists the disk, the jar loader builds a path
 * tree once and keeps it weakly, and the generic URL loader returns null.
 */
package com.fensalor.util.resource;

import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.GetPropertyAction;
import com.fensalor.util.ParseUtil;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Resource loader implementation.
 *
 */
public class ResourceLoaderImpl implements ResourceLoader {

  private URL base;
  /**
   * Chosen once by getLoader; it is null when getLoader failed with an IOException.
   */
  private Loader loader;

  /**
   * Returns a new ResourceLoader.
   */
  public ResourceLoaderImpl(URL url) {
    this(url, null);
  }

  /**
   * Returns a new ResourceLoader.
   */
  public ResourceLoaderImpl(URL url, String innerRoot) {
    base = url;
    loader = getLoader(url, innerRoot);
  }

  /**
   * Returns the resource identified by the specified path.
   * @param name
   * @return the resource
   */
  public Resource getResource(String name) throws MalformedURLException {
    return loader.getResource(name);
  }

  /**
   * Returns the resource paths under specified path directory.
   * @param path
   * @return the resource paths
   */
  public Set<String> getResourcePaths(String path) {
    // Only absolute names can be listed; anything else yields null.
    if (!path.startsWith("/")) {
      return null;
    }

    // A name without a trailing slash is looked up first: a missing resource gives null and a
    // plain file gives an empty set.
    if (!path.endsWith("/")) {
      try {
        Resource res = loader.getResource(path);
        if (!res.exists()) {
          return null;
        }
        if (!res.isCollection()) {
          Set<String> paths = Utils.newSortedSet();
          return Collections.unmodifiableSet(paths);
        }
        // A directory named without its slash, e.g. "/docs", is listed as "/docs/", the key form
        // that loaders expect.
        path = path + "/";
      } catch (MalformedURLException e) {
        return null;
      }
    }
    
    return loader.getResourcePaths(path);
  }

  /**
   * Picks a loader from the URL: "jar" URLs go to JarLoader, and URLs whose file part ends in "/"
   * are treated as directories, with innerRoot resolved against them first. Anything else is
   * converted with FileUtil.getJarURL and opened as an archive.
   */
  private static Loader getLoader(URL url, String innerRoot) {
    try {
      if ("jar".equals(url.getProtocol())) {
        return new JarLoader(url, innerRoot);
      }

      String file = url.getFile();
      if (file != null && file.endsWith("/")) {
        if (innerRoot != null && innerRoot.length() > 0) {
          url = new URL(url, innerRoot);
        }
        // Only "file" URLs get directory listings; other directory URLs fall back to the generic
        // Loader.
        if ("file".equals(url.getProtocol())) {
          return new FileLoader(url);
        }
        return new Loader(url);
      }

      return new JarLoader(FileUtil.getJarURL(url), innerRoot);
    } catch (IOException e) {
      if (VMOptions.getDebug()) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Generic URL loader: resolves names against the base URL and offers no listing.
   */
  private static class Loader {
    private URL base;

    Loader(URL url) {
      base = url;
    }

    URL getBaseURL() {
      return base;
    }

    Resource getResource(String name) throws MalformedURLException {
      return new URLResource(base, name);
    }

    Set<String> getResourcePaths(String path) {
      return null;
    }
  }

  /**
   * Resource at an arbitrary URL. Existence is probed once in the constructor, and a null
   * connection then makes it report a length of -1, a null type and a last-modified time of 0.
   */
  private static class URLResource implements Resource {
    private URL url;
    private URLConnection uc;
    private String name;
    private ResourceAttributes attributes;

    URLResource(URL base, String name) throws MalformedURLException {
      this.name = name;
      if (name.equals("/")) {
        url = base;
      } else {
        url = new URL(base, name.substring(1));
      }
      try {
        uc = url.openConnection();
        // For HTTP, any status of 400 or above counts as missing.
        if (uc instanceof HttpURLConnection) {
          HttpURLConnection hconn = (HttpURLConnection) uc;
          int code = hconn.getResponseCode();
          if (code >= 400) {
            uc = null;
          }
        } else {
          // Non-HTTP connections are probed by opening and closing a stream, so an unreadable
          // target counts as missing.
          InputStream is = url.openStream();
          is.close();
        }
      } catch (Exception e) {
        uc = null;
      }

      attributes = new ResourceAttributes(this);
    }

    public String getName() {
      return name;
    }

    public URL getURL() {
      return url;
    }

    public File getFile() {
      return null;
    }

    public InputStream getInputStream() throws IOException {
      return uc == null ? null : uc.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
      return uc == null ? null : uc.getOutputStream();
    }

    public int getContentLength() {
      return uc == null ? -1 : uc.getContentLength();
    }

    public String getContentType() {
      return uc == null ? null : uc.getContentType();
    }

    public long getLastModified() {
      return uc == null ? 0L : uc.getLastModified();
    }

    public boolean exists() {
      return uc != null;
    }

    public boolean isCollection() {
      return false;
    }

    public byte[] getContents() {
      return null;
    }

    public ResourceAttributes getAttributes() {
      return attributes;
    }
  }

  /**
   * A directory node in the jar listing tree, holding the full names of its direct children.
   */
  private static class PathEntry {
    private String name;
    private Set<String> paths;

    PathEntry(String name) {
      this.name = name;
    }

    String getName() {
      return name;
    }

    void addPath(String path) {
      if (paths == null) {
        paths = Utils.newSortedSet();
      }
      paths.add(path);
    }

    Set<String> getPaths() {
      // An empty directory reports null rather than an empty set.
      return paths == null || paths.isEmpty() ?
             null : Collections.unmodifiableSet(paths);
    }
  }

  /**
   * Serves entries from one jar. With an inner root, only entries under that folder are visible,
   * and they are addressed relative to it.
   */
  private static class JarLoader extends Loader 
  {
      private JarFile jar;
      private volatile WeakReference<Map<String, PathEntry>> resourcePathsRef;
      private String innerRoot;
      private int innerRootLen;

      JarLoader(URL url) throws IOException {
        this(url, null);
      }

      JarLoader(URL url, String innerRoot) throws IOException {
        super(url);
        URLConnection uc = url.openConnection();
        this.jar  = ((JarURLConnection)uc).getJarFile();
        this.innerRoot = innerRoot;
        if (innerRoot != null) {
          // A trailing slash is ensured, e.g. "web" becomes "web/", so that prefix matching and
          // the stored length line up.
          this.innerRoot = innerRoot.endsWith("/") ? innerRoot : innerRoot + "/";
          this.innerRootLen = this.innerRoot.length();
        }
      }

      Resource getResource(String name) throws MalformedURLException {
        String actualName = name;
        // E.g. with inner root "web/", "/css/a.css" becomes "web/css/a.css".
        if (innerRoot != null) {
          actualName = (name.charAt(0) == '/') ?
              innerRoot + name.substring(1) : innerRoot + name;
        }
        return new JarResource(jar, getBaseURL(), actualName);
      }

      private Map<String, PathEntry> getResourcePathsCache() {
        if (resourcePathsRef == null) {
          return null;
        }
        return resourcePathsRef.get();
      }

      Set<String> getResourcePaths(String path) {
        // The tree is held through a WeakReference and rebuilt by populate whenever it has been
        // collected.
        Map<String, PathEntry> resourcePaths = getResourcePathsCache();
        if (resourcePaths == null) {
          resourcePaths = populate();
        }
        PathEntry e = resourcePaths.get(path);
        if (e == null) {
          return null;
        }
        return e.getPaths();
      }

      /**
       * Synchronized and re-checks the weak cache, so concurrent first callers build the tree only
       * once.
       */
      private synchronized Map<String, PathEntry> populate() {
        Map<String, PathEntry> resourcePaths = getResourcePathsCache();
        if (resourcePaths != null) {
          return resourcePaths;
        }

        resourcePaths = Utils.newMap();
        resourcePaths.put("/", new PathEntry("/"));

        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
          JarEntry entry = entries.nextElement();
          String name = entry.getName();
          if (innerRoot != null) {
            // Entries outside the inner root are skipped, as is the root folder entry itself,
            // whose name length equals innerRootLen.
            if (name.startsWith(innerRoot) && name.length() != innerRootLen) {
              name = "/" + name.substring(innerRootLen);
            } else {
              continue;
            }
          } else {
            name = "/" + name;
          }

          if (entry.isDirectory()) {
            resourcePaths.put(name, new PathEntry(name));
          }
          // The parent is the name up to the previous slash, ignoring a trailing one: "/a/b/" and
          // "/a/c.txt" both give "/a/", and "/x" gives the pre-seeded "/".
          String parentName = name;
          int pos = parentName.length() - 1;
          if (parentName.charAt(pos) == '/') {
            pos --;
          }
          pos = parentName.lastIndexOf('/', pos);
          parentName = parentName.substring(0, pos + 1);
          PathEntry parent = resourcePaths.get(parentName);
          // Children whose parent directory has no entry of its own in the jar are not listed.
          if (parent != null) {
            parent.addPath(name);
          }
        }

        // Published only after the map is complete, through the volatile field.
        resourcePathsRef = new WeakReference<>(resourcePaths);
        return resourcePaths;
      }
  }

  /**
   * Resource backed by one jar entry. It reopens the jar when it is found closed and reports a
   * null entry as missing.
   */
  private static class JarResource implements Resource {
    final static String USER_AGENT_JAVA_VERSION = "UA-Java-Version";
    final static String JAVA_VERSION = AccessController.doPrivileged(
       new GetPropertyAction("java.version"));

    private static final boolean DEBUG = AccessController.doPrivileged(
       new GetPropertyAction("sun.misc.URLClassPath.debug")) != null;

    private JarFile jar;
    private JarEntry entry;
    private URL url;
    private URL base;
    private String name;
    private ResourceAttributes attributes;

    JarResource(JarFile jar, URL base, String name) throws MalformedURLException {
      this.jar  = jar;
      this.name = name;
      this.base = base;
      // The root has no real entry, so a synthetic JarEntry("/") is used; its trailing slash makes
      // it a directory.
      if (this.name.equals("/")) {
        url = this.base;

        try {
          ensureOpen();
        } catch (IOException e) {
          throw new MalformedURLException();
        }
        entry = new JarEntry("/");
      } else {
        if (this.name.charAt(0) == '/') {
          this.name = this.name.substring(1);
        }
        // The URL is built by string concatenation, so base must already end with the separator
        // that precedes entry names.
        url = new URL(this.base + this.name);
        try {
          ensureOpen();
        } catch (IOException e) {
          throw new MalformedURLException();
        }
        // The directory form "name/" is tried before the plain name, so a folder requested without
        // its slash still resolves as a collection.
        if (!this.name.endsWith("/")) {
          // first try if name is a directory
          entry = this.jar.getJarEntry(this.name + "/");
        }
        if (entry == null) {
          // try if name is a entry
          entry = this.jar.getJarEntry(this.name);
        }
      }
      attributes = new ResourceAttributes(this);
    }

    /**
     * Probes with getEntry(""), which throws on a closed JarFile, so an exception means the jar is
     * closed.
     */
    private boolean isJarOpen(JarFile jar) {
      try {
        jar.getEntry("");
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * Re-checks under the jar's lock and reopens it through the base URL inside doPrivileged.
     * IOExceptions from the action are unwrapped and rethrown.
     */
    private void ensureOpen() throws IOException {
      if (jar == null || !isJarOpen(jar)) {
        try {
          synchronized (jar) {
            if (!isJarOpen(jar)) {
              AccessController.doPrivileged(new PrivilegedExceptionAction<JarFile>() {
                public JarFile run() throws IOException {
                  if (DEBUG) {
                    System.err.println("Opening " + url);
                    Thread.dumpStack();
                  }

                  URLConnection uc = base.openConnection();
                  uc.setRequestProperty(USER_AGENT_JAVA_VERSION, JAVA_VERSION);
                  jar = ((JarURLConnection)uc).getJarFile();
                  return jar;
                }
              });
            }
          }
        } catch (PrivilegedActionException pae) {
          throw (IOException)pae.getException();
        }
      }
    }

    public String getName() {
      return name;
    }

    public URL getURL() {
      return url;
    }

    public File getFile() {
      return null;
    }

    public InputStream getInputStream() throws IOException {
      return entry == null ? null : jar.getInputStream(entry);
    }

    public OutputStream getOutputStream() {
      return null;
    }

    public int getContentLength() {
      // The long entry size is narrowed to int; an unknown size stays -1.
      return entry == null ? -1 : (int)entry.getSize();
    }

    public String getContentType() {
      return null;
    }

    public long getLastModified() {
      return entry == null ? 0L : entry.getTime();
    }

    public boolean exists() {
      return (entry != null);
    }

    public boolean isCollection() {
      return (entry != null && entry.isDirectory());
    }

    public byte[] getContents() {
      return null;
    }

    public ResourceAttributes getAttributes() {
      return attributes;
    }
  }

  /**
   * Serves files under one local directory and lists its contents.
   */
  private static class FileLoader extends Loader {
    private File dir;

    FileLoader(URL url) throws IOException {
      super(url);
      String path = url.getFile();

      // The URL file part is passed through ParseUtil.decode and its slashes become platform
      // separators to form the root directory.
      path = ParseUtil.decode(path);
      dir = new File(path.replace('/', File.separatorChar));
    }

    Resource getResource(String name) throws MalformedURLException {
      return new FileResource(dir, getBaseURL(), name);
    }

    Set<String> getResourcePaths(String path) {
      File base = new File(dir, path.replace('/', File.separatorChar));
      try {
        // Normalized absolute paths reject listings that leave the root, e.g. "/../x/" yields
        // null.
        Path root = dir.toPath().toAbsolutePath().normalize();
        Path target = base.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(root)) {
          return null;
        }
      } catch (InvalidPathException e) {
        return null;
      }
      // A path that is not a directory, cannot be read, or is empty yields null.
      String[] names = base.list();
      if (names == null || names.length == 0) {
        return null;
      }
      Set<String> paths = Utils.newSortedSet();
      for (String name : names) {
        // Subdirectories get a trailing "/" so that callers can tell them from files.
        if (new File(base, name).isDirectory()) {
          paths.add(path + name + "/");
        } else {
          paths.add(path + name);
        }
      }
      return Collections.unmodifiableSet(paths);
    }
  }

  /**
   * Resource backed by a local file. Construction rejects names that resolve elsewhere unless the
   * linking rules let them through.
   */
  public static class FileResource implements Resource {
    private File file;
    private URL url;
    private String name;
    private ResourceAttributes attributes;

    public FileResource(File dir, URL base, String name) throws MalformedURLException {
      this.name = name;
      if (name.equals("/")) {
        file = dir;
        url  = base;
      } else {
        // The leading slash is stripped before resolving against both the directory and the base
        // URL.
        name = name.substring(1);
        file = new File(dir, name.replace('/', File.separatorChar));
        url  = new URL(base, name);
      }

      String absPath;
      String canPath;
      try {
        absPath = file.getAbsolutePath();
        canPath = file.getCanonicalPath();
      } catch (IOException e) {
        throw new MalformedURLException(this.name);
      }

      // A path that resolves elsewhere (e.g. through a link) is rejected unless
      // linking is allowed, the name stays within dir, and no '%' follows the last '.' of the name.
      if (!absPath.equals(canPath)) {
        // With no '.' in the name, flag is -1 and indexOf searches the whole name, so any '%'
        // rejects it.
        int flag = name.lastIndexOf(".");

        if (!VMOptions.isAllowLinking() ||
            name.indexOf('%', flag) >= 0 ||
            !isInside(dir, file)) {
          throw new MalformedURLException(this.name);
        }
      }

      attributes = new ResourceAttributes(this);
    }

    /**
     * Compares normalized absolute paths; a path that cannot be converted counts as outside.
     */
    private static boolean isInside(File dir, File file) {
      try {
        Path root = dir.toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(root);
      } catch (InvalidPathException e) {
        return false;
      }
    }

    public String getName() {
      return name;
    }

    public URL getURL() {
      return url;
    }

    public File getFile() {
      return file;
    }

    public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException {
      return new FileOutputStream(file);
    }

    public int getContentLength() {
      // The long file length is narrowed to int.
      return (int) file.length();
    }

    public String getContentType() {
      return null;
    }

    public long getLastModified() {
      return file.lastModified();
    }

    public boolean exists() {
      return file.exists();
    }

    public boolean isCollection() {
      return file.isDirectory();
    }

    public byte[] getContents() {
      return null;
    }

    /**
     * Returns the text after the last '.', e.g. "txt" for "/a/b.txt", or null when there is none.
     */
    public String getExtension() {
      int pos = name.lastIndexOf('.');

      if (pos != -1) {
        return name.substring(pos + 1);
      }
      return null;
    }

    public ResourceAttributes getAttributes() {
      return attributes;
    }
  }
}
