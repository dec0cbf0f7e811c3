package com.fensalor.tools;

import com.fensalor.tools.monitor.TCPUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * A server home for the tool tests, laid out as the build does: src/main/home, lib/ from the test
 * class path (the acl jar into lib/boot/), a key store in domains/mydomain/config, and templates/basic.jar
 * and cluster.jar made from domains/mydomain (bin, config, logs and store). Tools run in it as
 * separate JVMs.
 */
public class ToolHome {
    public final File dir;

    public ToolHome(File dir) throws Exception {
        this.dir = dir;
        copyDir(findSourceHome(), dir);
        File lib = new File(dir, "lib");
        lib.mkdirs();
        new File(lib, "boot").mkdirs();
        int n = 0;
        for (File f : classPath()) {
            // Jars keep their names, except the acl jar, which goes under a fixed name into
            // lib/boot, outside that wildcard.
            if (f.isDirectory())
                jar(f, new File(lib, "classes" + (n++) + ".jar"));
            else if (f.isFile() && f.getName().endsWith(".jar"))
                Files.copy(f.toPath(), new File(lib, f.getName().startsWith("fensalor-acl") ? "boot/fensalor-acl.jar"
                        : f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The key store must exist before the templates are packed below, or basic.jar and
        // cluster.jar would lack it.
        File domain = new File(dir, "domains/mydomain");
        // as the build: the key store the Muxer's KeyStore attribute names, for a domain with SSL on
        Result r = run(dir, Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", new File(domain, "config/fensalor.keystore").getPath(), "-alias", "fensalor", "-storepass", "changeit",
                "-keyalg", "RSA", "-dname", "CN=localhost"));
        // If keytool fails, the home is not built, and its exit code and output go into the
        // message.
        if (r.exit != 0)
            throw new IOException(r.toString());
        // Both templates come from the same domain directory, so they hold the same files.
        jar(domain, new File(dir, "templates/basic.jar"));
        jar(domain, new File(dir, "templates/cluster.jar"));
    }

    public File domain(String name) {
        return new File(dir, "domains/" + name);
    }

    /** The command line of a java running class main with the home's lib and properties. */
    public List<String> java(String main, String... args) {
        // The wildcard takes only the jars directly in lib, not those in lib/boot.
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", new File(dir, "lib").getPath() + File.separator + "*",
                "-Dcom.fensalor.home=" + dir.getPath()));
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    public Result run(List<String> cmd, String... answers) throws Exception {
        return run(dir, cmd, answers);
    }

    /** Runs cmd in dir, the answers written one by one once its output rests. */
    public static Result run(File dir, List<String> cmd, String... answers) throws Exception {
        // Stderr is merged into stdout so one reader drains both, and a child that fills an
        // undrained pipe would block.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        final Process p = pb.start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read on its own thread so it keeps draining while answers are written and
        // while waitFor blocks.
        Thread reader = new Thread() {
            public void run() {
                try {
                    copy(p.getInputStream(), out);
                } catch (IOException e) {
                }
            }
        };
        reader.start();
        int seen = 0;
        for (String answer : answers) {
            // Each answer waits until the prompt before it has been printed and the output has
            // stopped growing.
            seen = waitQuiet(out, seen);
            p.getOutputStream().write((answer + "\n").getBytes());
            p.getOutputStream().flush();
        }
        // Closing stdin gives the process end of file after the last answer.
        p.getOutputStream().close();
        // The process gets 180 seconds; after that it is killed, and the output so far goes into
        // the error.
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timeout: " + cmd + "\n" + out);
        }
        // The join makes sure all output has been read before it is returned.
        reader.join();
        return new Result(out.toString(), p.exitValue());
    }

    /** Output (stdout and stderr) and exit code of a run. */
    public static class Result {
        public final String out;
        public final int exit;

        Result(String out, int exit) {
            this.out = out;
            this.exit = exit;
        }

        public String toString() {
            return "exit " + exit + ":\n" + out;
        }
    }

    /** Waits until the output has grown past seen and then rests for half a second. */
    private static int waitQuiet(ByteArrayOutputStream out, int seen) throws InterruptedException {
        int size = seen;
        // The loop goes on while nothing new has come past seen, or while the size changed during
        // the last sleep. With seen 100 and sizes 100, 140, 180, 180, it stops at the second 180.
        for (int i = 0; i < 120 && (out.size() == seen || out.size() != size); i++) {
            size = out.size();
            Thread.sleep(500);
        }
        return out.size();
    }

    /** The reply of the Muxer on port to "MUX ping", or null. */
    public static String ping(int port) {
        return TCPUtil.getReply("127.0.0.1", port, "MUX ping\r\n");
    }

    /** Waits until the ping reply on port contains text (null: until nothing answers). */
    public static boolean waitPing(int port, String text, int seconds) throws InterruptedException {
        // There is about one ping per second, so seconds is a lower bound on the wait; each ping's
        // own time adds to it.
        for (int i = 0; i < seconds; i++) {
            String reply = ping(port);
            // A null text waits for no reply at all, that is, until the Muxer is gone.
            if (text == null ? reply == null : reply != null && reply.contains(text))
                return true;
            Thread.sleep(1000);
        }
        return false;
    }

    /**
     * The socket is closed before returning so the server under test can bind the port.
     */
    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** appctl with the password on the server at port, run in this JVM; its output, or null when it fails. */
    public static String appctl(int port, String password, String... command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> args = new ArrayList<String>(Arrays.asList("-s", "localhost:" + port, "-p", password));
        args.addAll(Arrays.asList(command));
        // This runs in this JVM, and the autoflushing stream collects what Main prints.
        boolean ok = new com.fensalor.tools.appctl.Main(new PrintStream(out, true)).run(args.toArray(new String[0]));
        return ok ? out.toString() : null;
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    public static void write(File f, String text) throws IOException {
        // Missing parent directories are created first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    public static void kill(String signal, String pid) throws Exception {
        // The pid is trimmed because it is read from a file and may end in a newline. The kill
        // output is discarded and its exit code ignored.
        new ProcessBuilder("kill", signal, pid.trim()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Entries of the class path, those named in the manifests of its jars included (surefire). */
    private static Set<File> classPath() throws IOException {
        Set<File> files = new LinkedHashSet<File>();
        // A LinkedHashSet keeps class path order and drops entries that appear twice.
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(s).getAbsoluteFile();
            files.add(f);
            // When the class path is a manifest-only jar, its Class-Path attribute holds the real
            // entries.
            if (f.isFile() && f.getName().endsWith(".jar")) {
                JarFile jar = new JarFile(f);
                Manifest mf = jar.getManifest();
                jar.close();
                String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
                if (cp != null) {
                    // Class-Path entries are space-separated URLs relative to the jar that names
                    // them.
                    for (String entry : cp.trim().split("\\s+"))
                        files.add(new File(new URL(f.toURI().toURL(), entry).getPath()));
                }
            }
        }
        return files;
    }

    private static File findSourceHome() {
        // The search walks up from the working directory, so it works from the module or any
        // directory above it.
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File home = new File(d, "src/main/home");
            if (home.isDirectory())
                return home;
        }
        throw new IllegalStateException("src/main/home not found above " + System.getProperty("user.dir"));
    }

    private static void copyDir(File src, File dest) throws IOException {
        dest.mkdirs();
        // .gitkeep files are skipped; they only keep empty directories in version control.
        for (File f : src.listFiles()) {
            File d = new File(dest, f.getName());
            if (f.isDirectory())
                copyDir(f, d);
            else if (!f.getName().equals(".gitkeep"))
                Files.copy(f.toPath(), d.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Packs dir into jar. */
    private static void jar(File dir, File jar) throws IOException {
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            addToJar(out, dir, "");
        } finally {
            out.close();
        }
    }

    private static void addToJar(JarOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                // Directory entries are written explicitly so that empty directories such as logs
                // survive in the template.
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addToJar(out, f, name + "/");
            } else if (name.equals("config/fensalor.conf")) {
                // as the build's templates: a started domain has no console to read "exit" from
                out.putNextEntry(new ZipEntry(name));
                // The ConsoleShutdown service element and the whitespace after it are removed.
                // Everything else in the file is kept as it is.
                out.write(read(f).replaceAll("<SERVICE\\s+CLASS=\"com\\.fensalor\\.server\\.ConsoleShutdown\"\\s*>\\s*</SERVICE>\\s*", "")
                        .getBytes("UTF-8"));
                out.closeEntry();
            } else if (!f.getName().equals(".gitkeep")) {
                out.putNextEntry(new ZipEntry(name));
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

    /**
     * Neither stream is closed here; the caller owns both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1)
            out.write(buf, 0, len);
    }
}
