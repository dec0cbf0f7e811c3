/*
 * Builds a temporary server home for tests. It copies config, system and store from the shipped
 * mydomain into domains/testdomain, picks a free port and writes a fensalor.conf listing the
 * services with that port. The constructor also sets the JNDI factory system properties for the
 * whole JVM. jar() then packs compiled test classes and an optional ejb-jar.xml into a file under
 * the home.
 */
package com.fensalor.tools.appctl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * A domain made from the shipped one (config/, the system applications, the empty store) with
 * the services the administration tools need, on a free port. Also used by the deploy.manager
 * and embed tests.
 */
public class TestDomain {

    public final File home;
    public final File domain;
    public final int port;

    public TestDomain(String prefix) throws Exception {
        // Each instance gets a new temporary directory named from prefix, so runs do not share
        // files.
        home = Files.createTempDirectory(prefix).toFile();
        domain = new File(home, "domains/testdomain");
        File shipped = shippedDomain();
        copy(new File(shipped, "config"), new File(domain, "config"));
        copy(new File(shipped, "system"), new File(domain, "system"));
        copy(new File(shipped, "store"), new File(domain, "store"));
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // server can bind it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        writeConf(new File(domain, "config/fensalor.conf"));
        // as the domain's start script does
        System.setProperty("java.naming.factory.initial", "com.fensalor.naming.jndi.CNContextFactory");
        System.setProperty("java.naming.factory.url.pkgs", "com.fensalor.naming.jndi.url");
    }

    private static File shippedDomain() {
        // Tries both paths, so the shipped domain is found whether tests run from the module
        // directory or from its parent.
        for (String p : new String[] {"src/main/home/domains/mydomain", "../src/main/home/domains/mydomain"}) {
            if (new File(p).isDirectory())
                return new File(p);
        }
        throw new IllegalStateException("shipped domain not found");
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // Recurses into directories and skips the shipped fensalor.conf, because writeConf writes
        // its own; Files.copy fails on an existing target, which the fresh temporary directory
        // avoids.
        for (File f : from.listFiles()) {
            if (f.isDirectory())
                copy(f, new File(to, f.getName()));
            else if (!f.getName().equals("fensalor.conf"))
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }

    private void writeConf(File file) throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n");
        // Three thread pools, named default, ORBWorker and MuxHandler, each declared as its own
        // service.
        for (String p : new String[] {"default", "ORBWorker", "MuxHandler"})
            b.append("<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=")
             .append(p).append("\"></SERVICE>\n");
        // The Muxer gets the free port chosen in the constructor.
        b.append("<SERVICE CLASS=\"com.fensalor.net.Muxer\"><ATTRIBUTE NAME=\"Port\" VALUE=\"").append(port)
         .append("\"/></SERVICE>\n");
        for (String c : new String[] {"com.fensalor.corba.ORBService", "com.fensalor.naming.NameService",
                                      "com.fensalor.transaction.TransactionService",
                                      "com.fensalor.security.SecurityService",
                                      "com.fensalor.jmx.adaptors.rmi.RMIAdaptorService"})
            b.append("<SERVICE CLASS=\"").append(c).append("\"></SERVICE>\n");
        // the EJB container needs the naming service started before it
        b.append("<SERVICE CLASS=\"com.fensalor.ejb.EJBService\"><ATTRIBUTE NAME=\"ServicePriority\" VALUE=\"L\"/></SERVICE>\n")
         .append("<SERVICE CLASS=\"com.fensalor.deploy.runtime.J2EEDeployer\"></SERVICE>\n</CONFIG>\n");
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(b.toString());
        out.close();
    }

    /** A jar of the compiled classes of the given classes' package, plus META-INF/ejb-jar.xml if given. */
    public File jar(String name, Class<?> any, String ejbJarXml) throws Exception {
        File jar = new File(home, name);
        // The package directory is found through the class file's URL, so the classes must be
        // plain files rather than entries inside a jar; every entry of that directory is stored
        // under the package path.
        File dir = new File(any.getResource(any.getSimpleName() + ".class").toURI()).getParentFile();
        String prefix = any.getPackage().getName().replace('.', '/') + "/";
        // FileOutputStream truncates an existing file, so a second call with the same name
        // replaces the jar, which one appctl test relies on.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (File f : dir.listFiles()) {
            out.putNextEntry(new JarEntry(prefix + f.getName()));
            Files.copy(f.toPath(), out);
            out.closeEntry();
        }
        // With a null descriptor the jar holds the classes only.
        if (ejbJarXml != null) {
            out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
            out.write(ejbJarXml.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return jar;
    }
}
