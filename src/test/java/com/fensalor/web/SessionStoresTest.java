package com.fensalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.server.Config;
import com.fensalor.web.session.RedisSessionStoreService;
import com.fensalor.web.session.SessionService;
import com.fensalor.web.session.SessionStoreService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

/**
 * Sessions of a deployed application in the Redis store, on a redis-server (Debian's package) the
 * test starts on a free loopback port; and in the file store over a server restart. A server starts
 * once in a JVM (Config keeps the first ServiceManager, the ORB and thread pools stay), so the
 * file store's two servers run one after the other in JVMs of their own: main below.
 */
public class SessionStoresTest extends WebTestBase {
    /**
     * Attribute names are used exactly as the service reads them, including "PersisteSession".
     */
    static final String FILE_STORE = "<SERVICE CLASS=\"com.fensalor.web.session.FileSessionStoreService\"/>\n"
        + "<SERVICE CLASS=\"com.fensalor.web.session.SessionService\"><ATTRIBUTE NAME=\"MaxSessionsInCache\""
        + " VALUE=\"100\"/><ATTRIBUTE NAME=\"PersisteSession\" VALUE=\"true\"/></SERVICE>\n";

    private static Process redis;
    private static int redisPort;

    @BeforeClass
    public static void startRedisAndServer() throws Exception {
        // Binding port 0 yields a free port, which is released again for redis-server to take.
        ServerSocket ss = new ServerSocket(0);
        redisPort = ss.getLocalPort();
        ss.close();
        // An empty --save and --appendonly no keep redis-server from writing data to disk, so
        // every run starts with an empty store.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1",
                                   "--save", "", "--appendonly", "no")
            .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "redis.log")).start();
        // Waits up to 100 x 100 ms = 10 s for redis-server to accept connections. If it never
        // does, the loop just ends and the tests fail later.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", redisPort).close();
                break;
            } catch (java.io.IOException ex) {
                Thread.sleep(100);
            }
        }
        // Written before boot, which starts the Redis store service that connects with these
        // settings.
        write(new File(tmp.getRoot(), "domains/web/config/redis_session.properties"),
              "host=127.0.0.1\nport=" + redisPort + "\ntimeout=2000\n");
        boot("keep", "<SERVICE CLASS=\"com.fensalor.web.session.RedisSessionStoreService\"><ATTRIBUTE NAME="
             + "\"ConnectionMode\" VALUE=\"single\"/></SERVICE>\n"
             + "<SERVICE CLASS=\"com.fensalor.web.session.SessionService\"/>\n");
    }

    @AfterClass
    public static void stopRedis() {
        // The server goes down first, while redis-server is still there.
        shutdown();
        if (redis != null)
            redis.destroy();
    }

    /** Deploys an application of the session servlet, sets a session; returns its cookie header. */
    private static String setSession() throws Exception {
        // Deploys again on every call, so callers that ran before must undeploy "keep" first.
        deploy("keep", WebAppTest.war("keep", WebAppTest.servlet("session", WebAppTest.Session.class,
                                                                 "/session", "")));
        Resp r = get("/keep/session?set=red", "");
        assertEquals(r.toString(), "set", r.body);
        assertNotNull(r.toString(), cookie(r, "JSESSIONID"));
        // Returned as a full request-header line ending in CRLF, ready to pass to get.
        return "Cookie: " + cookie(r, "JSESSIONID") + "\r\n";
    }

    @Test
    public void redisStoreKeepsTheSession() throws Exception {
        String cookie = setSession();
        assertEquals("red", get("/keep/session", cookie).body);
        Jedis jedis = new Jedis("127.0.0.1", redisPort);
        try {
            // the local cache writes changed sessions back every SyncInterval (2) seconds
            for (int i = 0; i < 100 && jedis.dbSize() == 0; i++)
                Thread.sleep(100);
            // Fails if nothing was written back within about 10 s.
            assertTrue(jedis.dbSize() > 0);
        } finally {
            jedis.close();
        }
    }

    @Test
    public void sessionPushedOutOfAFullLocalCacheIsKept() throws Exception {
        SessionService sessions = SessionService.getInstance();
        RedisSessionStoreService store = (RedisSessionStoreService) Config.getService(SessionStoreService.OBJECT_NAME);
        // a local cache of one session, written back only every minute, for a new deployment
        sessions.setMaxSessionsInCache(1);
        store.setLocalCacheSize(1);
        store.setSyncInterval(60);
        try {
            undeploy();
            String cookie = setSession();
            assertEquals("set", get("/keep/session?set=blue", "").body); // pushes the first one out
            // The first session must now come from Redis rather than the local cache.
            assertEquals("red", get("/keep/session", cookie).body);
        } finally {
            // Restores the values the other tests here run with; the Redis test counts on a
            // write-back every 2 seconds.
            sessions.setMaxSessionsInCache(-1);
            store.setLocalCacheSize(20480);
            store.setSyncInterval(2);
            undeploy();
        }
    }

    /**
     * Failures are ignored because "keep" may not be deployed yet.
     */
    private static void undeploy() throws Exception {
        try {
            Config.getMBeanServer().invoke(J2EEDeployer.OBJECT_NAME, "undeploy", new Object[] { "keep" },
                                           new String[] { String.class.getName() });
        } catch (Exception notDeployed) {
        }
    }

    @Test
    public void fileStoreKeepsSessionsOverRestart() throws Exception {
        File root = tmp.newFolder("restart");
        assertEquals("first server", 0, runMain(root.getPath(), "set"));
        assertEquals("second server", 0, runMain(root.getPath(), "get"));
    }

    /** Runs main below in a JVM like this one; returns its exit value. */
    private static int runMain(String... args) throws Exception {
        // The child JVM gets this JVM's input arguments and class path, so it boots the server the
        // same way.
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(SessionStoresTest.class.getName());
        for (String a : args)
            cmd.add(a);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertTrue("server did not end in time", p.waitFor(90, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /**
     * A server with the file store on the home args[0]: "set" deploys the application and sets a
     * session (the port and its cookie go to the file cookie), "get" reads it back; exits 0 when it
     * worked.
     */
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]), cookie = new File(root, "cookie");
        // Both child JVMs use args[0] as their home, and the overridden getRoot keeps
        // TemporaryFolder from creating or deleting a folder.
        tmp = new TemporaryFolder() {
            @Override
            public File getRoot() {
                return root;
            }
        };
        boolean ok = true;
        if (args[1].equals("set")) {
            boot("keep", FILE_STORE);
            // The port goes on the first line and the cookie header on the second.
            write(cookie, port + "\n" + setSession());
        } else { // on the same port; the deployer starts the application again
            // A limit of 2 keeps the cookie header, with its CRLF, whole in saved[1].
            String[] saved = new String(Files.readAllBytes(cookie.toPath()), StandardCharsets.UTF_8).split("\n", 2);
            // Set before boot so the second server listens on the first server's port.
            port = Integer.parseInt(saved[0]);
            boot("keep", FILE_STORE);
            ok = "red".equals(get("/keep/session", saved[1]).body);
        }
        shutdown();
        // An explicit exit, since the ORB and thread pools started by boot stay alive after
        // shutdown.
        System.exit(ok ? 0 : 1);
    }
}
