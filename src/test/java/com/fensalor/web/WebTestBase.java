package com.fensalor.web;

import static org.junit.Assert.assertTrue;

import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * A server of a temporary domain (home tmp, domain tmp/domains/web) with the Muxer on a free port,
 * the security service (file realm; its store starts with admin/admin), sessions and a web service
 * that allows the applications the test names, deployed through the J2EEDeployer MBean. Requests
 * go over plain sockets so that the test sees the bytes the server writes.
 */
public abstract class WebTestBase {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    protected static J2EEServer j2ee;
    protected static File domain;
    protected static int port;
    static String allowedApps;

    /** The web service with the test's allowed applications in place of a licence's. */
    public static class LicensedWebService extends WebService {
        @Override
        protected void initService() {
            // A priority already set is kept.
            if (servicePriority == null)
                servicePriority = "A";
            // The list goes into the quoted value as it is, so context roots must not contain a
            // single quote.
            getWebServiceUtil().setAllowedApps("{'allowedApp':'" + allowedApps + "'}");
        }
    }

    /** The file store (used only when MaxSessionsInCache is set) and sessions checked every second. */
    protected static final String SESSIONS = "<SERVICE CLASS=\"com.fensalor.web.session.FileSessionStoreService\"/>\n"
        + "<SERVICE CLASS=\"com.fensalor.web.session.SessionService\"><ATTRIBUTE NAME="
        + "\"SessionInvalidateCheckInterval\" VALUE=\"1\"/></SERVICE>\n";

    /** Starts the server allowing the given context roots (comma separated). */
    protected static void boot(String apps) throws Exception {
        boot(apps, SESSIONS);
    }

    /** Starts the server with the session services given as fensalor.conf lines. */
    protected static void boot(String apps, String sessions) throws Exception {
        // Kept static because LicensedWebService.initService reads it while the server starts.
        allowedApps = apps;
        domain = new File(tmp.getRoot(), "domains/web");
        // The path is relative, so tests must run from the project directory.
        for (String f : new String[] { "vm.options", "logging.xml", "security.xml", "web.xml" })
            Files.copy(new File("src/main/home/domains/mydomain/config", f).toPath(),
                       mkdirs(new File(domain, "config/" + f)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (String f : new String[] { "users.db", "groups.db" })
            mkdirs(new File(domain, "store/" + f)).createNewFile();
        new File(domain, "bin").mkdirs();
        new File(domain, "logs").mkdirs();
        // as the domain's start script sets them
        System.setProperty("com.fensalor.home", tmp.getRoot().getPath());
        System.setProperty("java.naming.factory.initial", "com.fensalor.naming.jndi.CNContextFactory");
        System.setProperty("java.naming.factory.url.pkgs", "com.fensalor.naming.jndi.url");
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
                           "com.fensalor.security.jacc.PolicyConfigurationFactoryImpl");
        if (port == 0) { // else the port set before: stores are named after it
            // Binding port 0 lets the system pick a free port; the socket is closed so the Muxer
            // can bind it.
            ServerSocket ss = new ServerSocket(0);
            port = ss.getLocalPort();
            ss.close();
        }
        StringBuilder conf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n");
        for (String pool : new String[] { "default", "HTTPHandler", "MuxHandler", "ORBWorker" })
            conf.append("<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\"")
                .append(" NAME=\"fensalor:service=ThreadPool,name=").append(pool).append("\"/>\n");
        conf.append("<SERVICE CLASS=\"com.fensalor.net.Muxer\"><ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>")
            .append("<ATTRIBUTE NAME=\"Port\" VALUE=\"").append(port).append("\"/></SERVICE>\n");
        for (String service : new String[] { "corba.ORBService", "naming.NameService", "transaction.TransactionService",
                                             "security.SecurityService" })
            conf.append("<SERVICE CLASS=\"com.fensalor.").append(service).append("\"/>\n");
        conf.append(sessions);
        // pages and classes are checked for changes at every request; the access log is written
        conf.append("<SERVICE CLASS=\"").append(LicensedWebService.class.getName()).append("\">")
            .append("<ATTRIBUTE NAME=\"ServletReloadCheckInterval\" VALUE=\"0\"/>")
            .append("<ATTRIBUTE NAME=\"EnableLog\" VALUE=\"true\"/></SERVICE>\n")
            .append("<SERVICE CLASS=\"com.fensalor.deploy.runtime.J2EEDeployer\"/>\n</CONFIG>\n");
        write(new File(domain, "config/fensalor.conf"), conf.toString());
        j2ee = new J2EEServer(Collections.emptyMap());
        assertTrue(j2ee.startEmbedded(tmp.getRoot().getPath(), domain.getPath()));
    }

    @AfterClass
    public static void shutdown() {
        // j2ee is still null if boot failed before creating the server.
        if (j2ee != null)
            j2ee.shutdown(false);
        // Cleared so that a later class in the same JVM boots a new server.
        j2ee = null;
    }

    /** Deploys the application directory or archive through the deployer's MBean. */
    protected static void deploy(String name, File path) throws Exception {
        // The signature must list the deploy operation's ten String parameters exactly, or the
        // MBean server cannot find the operation; only name and path are given.
        Config.getMBeanServer().invoke(J2EEDeployer.OBJECT_NAME, "deploy",
            new Object[] { name, path.getPath(), null, null, null, null, null, null, null, null },
            new String[] { String.class.getName(), String.class.getName(), String.class.getName(),
                           String.class.getName(), String.class.getName(), String.class.getName(),
                           String.class.getName(), String.class.getName(), String.class.getName(),
                           String.class.getName() });
    }

    static File mkdirs(File file) {
        // The file must have a parent directory, or getParentFile() returns null.
        file.getParentFile().mkdirs();
        return file;
    }

    protected static File write(File file, String text) throws IOException {
        Files.write(mkdirs(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** One HTTP response: status, headers by lower-case name, body. */
    protected static class Resp {
        public int status;
        public String statusLine;
        public final Map<String, String> headers = new TreeMap<String, String>();
        public String body;

        public String header(String name) {
            // Keys were lower-cased when read, so lookup ignores case.
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return statusLine + " " + headers + "\n" + body;
        }
    }

    /** Opens a connection to the server. */
    protected static Socket connect() throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // A server that stops answering fails the test with a SocketTimeoutException after 20 s
        // instead of hanging it.
        s.setSoTimeout(20000);
        return s;
    }

    /** Sends the raw request on a new connection and reads one response. */
    protected static Resp send(String request) throws IOException {
        Socket s = connect();
        try {
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return read(s.getInputStream(), request.startsWith("HEAD "));
        } finally {
            s.close();
        }
    }

    /** A GET of uri with the extra header lines (each ending in \r\n). */
    protected static Resp get(String uri, String headers) throws IOException {
        return send("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + headers + "\r\n");
    }

    protected static Resp post(String uri, String headers, String form) throws IOException {
        // form.length() counts chars, which equals the bytes sent because send encodes ISO-8859-1,
        // one byte per char.
        return send("POST " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + headers
                    + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
                    + "\r\n\r\n" + form);
    }

    /** Reads one response: by Content-Length, chunked, or up to the end of the connection. */
    protected static Resp read(InputStream in, boolean head) throws IOException {
        Resp r = new Resp();
        r.statusLine = line(in);
        r.status = Integer.parseInt(r.statusLine.split(" ")[1]);
        for (String l; !(l = line(in)).isEmpty();) {
            // Every header line must hold a colon; without one, substring(0, -1) throws.
            int i = l.indexOf(':');
            String name = l.substring(0, i).toLowerCase(), value = l.substring(i + 1).trim();
            // Repeated headers are joined with a newline; cookie() splits Set-Cookie on it.
            r.headers.merge(name, value, (a, b) -> a + "\n" + b);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // These responses have no body even when they carry a Content-Length, so reading one would
        // block until the timeout.
        if (head || r.status == 304 || r.status == 204) {
            // no body
        } else if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
            // Each chunk size is hex with any extension after ';' dropped; the line(in) after each
            // chunk consumes the CRLF that ends its data, and size 0 ends the loop.
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in))
                copy(in, body, n);
            // Skips trailer lines up to the empty line that ends the chunked body.
            while (!line(in).isEmpty())
                ;
        } else if (r.header("Content-Length") != null) {
            copy(in, body, Integer.parseInt(r.header("Content-Length")));
        } else {
            // With neither length nor chunking, the body runs to the end of the connection, which
            // ends because requests send Connection: close.
            copy(in, body, Integer.MAX_VALUE);
        }
        // Decoded as UTF-8 whatever charset the response names.
        r.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
        return r;
    }

    private static void copy(InputStream in, OutputStream out, int n) throws IOException {
        // Stops after n bytes or at end of stream; Integer.MAX_VALUE reads to the end.
        for (int c; n-- > 0 && (c = in.read()) >= 0;)
            out.write(c);
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // CRs are dropped and LF ends the line; end of stream before LF, even at the first byte,
        // throws.
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0)
                throw new IOException("connection closed after: " + sb);
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    /** The cookie value (name=value) set by the response, or null. */
    protected static String cookie(Resp r, String name) {
        String set = r.header("Set-Cookie");
        if (set != null)
            for (String c : set.split("\n"))
                if (c.startsWith(name + "="))
                    return c.split(";")[0];
        return null;
    }
}
