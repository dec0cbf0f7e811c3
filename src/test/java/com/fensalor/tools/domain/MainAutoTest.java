/*
 * Runs the domain tools the way a user does: MainAuto with a numeric command and its arguments,
 * and Main with answers typed into its console menu. Each run goes through a command built by
 * ToolHome.java and executed by ToolHome.run, which returns a Result with the exit status and the
 * output. After each step the tests read the files left in the domain directory and in the home's
 * domains.xml. Steps inside a test depend on their order: a domain must exist before a data source
 * or application is added to it, and the console test starts, stops, copies into a template and
 * finally removes the same domain, m1.
 */
package com.fensalor.tools.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.tools.ToolHome;

import java.io.File;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The domain tools MainAuto (arguments) and Main (console menu) run as a user runs them.
 */
public class MainAutoTest {
    /**
     * JUnit makes a new root for each test and deletes it afterwards, so the home and WAR of one
     * test are not seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a minimal WAR whose file name, shop, becomes the application name that the deploy
     * step writes into server.xml. A second call overwrites the same file, which is how the
     * refused duplicate deploy gets an identical archive.
     */
    private File war() throws Exception {
        File war = new File(tmp.getRoot(), "shop.war");
        JarOutputStream out = new JarOutputStream(new java.io.FileOutputStream(war));
        out.putNextEntry(new JarEntry("WEB-INF/web.xml"));
        out.write("<web-app/>".getBytes());
        out.close();
        return war;
    }

    /**
     * Passes the Result's text as the assertion message, so a failing run shows what the tool
     * printed.
     */
    private static void ok(ToolHome.Result r) {
        assertEquals(r.toString(), 0, r.exit);
    }

    @Test
    public void mainAutoCreatesDomainWithDataSourceAndApplication() throws Exception {
        ToolHome home = new ToolHome(tmp.newFolder("home"));
        String auto = MainAuto.class.getName();
        File d = home.domain("a1");
        // Command 1 creates domain a1 on port 7901; the checks that follow look for the port in
        // fensalor.conf, the domain path in bin/setenv, and the user and group stores.
        ok(home.run(home.java(auto, "1", "a1", "7901")));
        assertTrue(ToolHome.read(new File(d, "config/fensalor.conf")).contains("VALUE=\"7901\""));
        assertTrue(ToolHome.read(new File(d, "bin/setenv")).contains("DOMAIN_HOME=" + d.getPath()));
        assertTrue(new File(d, "store/users.db").isFile() && new File(d, "store/groups.db").isFile());
        // Creating a1 a second time, even on another port, is refused with exit status 1.
        assertEquals(1, home.run(home.java(auto, "1", "a1", "7902")).exit);

        // Command 3 takes the data source's name, JNDI name, driver class, URL, user and password
        // in that order.
        ok(home.run(home.java(auto, "3", "a1", "ds1", "jdbc/ds1", "org.h2.Driver", "jdbc:h2:mem:a1", "sa", "pw")));
        assertTrue(ToolHome.read(new File(d, "config/datasources.xml")).contains("jndi-name=\"jdbc/ds1\""));
        // A WAR path that does not exist gives status 2 with a plain message; the output must not
        // contain a stack trace's "Exception".
        ToolHome.Result missing = home.run(home.java(auto, "4", "a1", new File(tmp.getRoot(), "none.war").getPath()));
        assertEquals(missing.toString(), 2, missing.exit);
        assertFalse(missing.out, missing.out.contains("Exception"));
        ok(home.run(home.java(auto, "4", "a1", war().getPath())));
        assertTrue(ToolHome.read(new File(d, "config/server.xml")).contains("name=\"shop\""));
        assertTrue(new File(d, "applications/shop.war").isFile());
        // the same application again is refused with status 3
        assertEquals(3, home.run(home.java(auto, "4", "a1", war().getPath())).exit);

        // Command 6 removes the application by name: its entry leaves server.xml, the built-in
        // mejb entry stays, and the copied archive is deleted.
        ok(home.run(home.java(auto, "6", "a1", "shop")));
        assertFalse(ToolHome.read(new File(d, "config/server.xml")).contains("shop"));
        assertTrue(ToolHome.read(new File(d, "config/server.xml")).contains("name=\"mejb\""));
        assertFalse(new File(d, "applications/shop.war").exists());
        // Command 10 removes the data source by its JNDI name, not by the name ds1.
        ok(home.run(home.java(auto, "10", "a1", "jdbc/ds1")));
        assertFalse(ToolHome.read(new File(d, "config/datasources.xml")).contains("jdbc/ds1"));
        // Command 2 deletes the whole domain directory and its entry in domains.xml.
        ok(home.run(home.java(auto, "2", "a1")));
        assertFalse(d.exists());
        assertFalse(ToolHome.read(new File(home.dir, "domains.xml")).contains("a1"));
    }

    @Test
    public void mainAutoCreatesDomainWithoutPortOnDefaultPort() throws Exception {
        ToolHome home = new ToolHome(tmp.newFolder("home"));
        // Without a port argument the domain is written with 6888.
        ok(home.run(home.java(MainAuto.class.getName(), "1", "shop")));
        assertTrue(ToolHome.read(new File(home.domain("shop"), "config/fensalor.conf")).contains("VALUE=\"6888\""));
    }

    @Test
    public void mainAutoWithoutHomeFails() throws Exception {
        // clearProperty returns the old value, which finally puts back only if there was one.
        // Without the home property, each of the three static entry points returns 2 instead of
        // throwing.
        String home = System.clearProperty("com.fensalor.home");
        try {
            assertEquals(2, MainAuto.CreateCookieConfig(new String[] {"9", "a1", "example.com"}));
            assertEquals(2, MainAuto.startDomain("a1"));
            assertEquals(2, MainAuto.stopDomain("a1"));
        } finally {
            if (home != null)
                System.setProperty("com.fensalor.home", home);
        }
    }

    @Test
    public void consoleMenuCreatesAndRemovesDomain() throws Exception {
        ToolHome home = new ToolHome(tmp.newFolder("home"));
        File elsewhere = tmp.newFolder("elsewhere");
        String main = Main.class.getName();
        File d = home.domain("m1");
        // Free ports are taken so the domain started below does not collide with anything already
        // listening.
        int port = ToolHome.freePort();
        // task, go on, default template source, basic template, location, name, port, SSL port,
        // advanced options, a data source (name .. password, go on, no more), an application
        // (name, path, go on, no more)
        ToolHome.Result r = home.run(home.java(main), "1", "", "", "", "", "m1", String.valueOf(port),
                String.valueOf(ToolHome.freePort()), "y",
                "y", "ds1", "jdbc/ds1", "org.h2.Driver", "jdbc:h2:mem:m1", "sa", "pw", "", "n",
                "y", "shop", war().getPath(), "", "n");
        // Done. is printed only when the menu ran through to the end, so its absence points at an
        // answer the menu did not accept.
        assertTrue(r.toString(), r.out.contains("Done."));
        assertTrue(ToolHome.read(new File(d, "config/fensalor.conf")).contains("VALUE=\"" + port + "\""));
        assertTrue(ToolHome.read(new File(d, "config/datasources.xml")).contains("jndi-name=\"jdbc/ds1\""));
        assertTrue(ToolHome.read(new File(d, "config/server.xml")).contains("path=\"applications/shop.war\""));
        assertTrue(new File(d, "applications/shop.war").isFile());
        assertTrue(ToolHome.read(new File(home.dir, "domains.xml")).contains("NAME=\"m1\""));
        // the domain, made with SSL on, starts
        try {
            // StartDomain returns once launched; waitPing then polls the HTTP port for up to 90
            // for the running state, and the domain's log is the failure message.
            ok(home.run(home.java(StartDomain.class.getName(), "-n", "m1")));
            assertTrue(ToolHome.read(new File(d, "logs/fensalor.log.0")), ToolHome.waitPing(port, "State: running", 90));
            // admin logs in with the password of the template's store, a wrong one is refused
            String apps = ToolHome.appctl(port, "admin", "list");
            // appctl returns null when the login is refused. The (?s) flag lets .* span lines, so
            // the match needs some line that starts with mejb, then spaces, then Running.
            assertTrue(apps, apps != null && apps.matches("(?s).*\\nmejb +Running.*"));
            assertNull(ToolHome.appctl(port, "wrong", "list"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the domain's process
            // running.
            home.run(home.java(StopDomain.class.getName(), "-n", "m1"));
        }
        assertTrue(ToolHome.waitPing(port, null, 10));

        // build a template from it, from a directory other than the home: task, go on, from a
        // domain, m1, default location, name
        r = ToolHome.run(elsewhere, home.java(main), "3", "", "1", "2", "", "t1");
        assertTrue(r.toString(), r.out.contains("Done."));
        // The template's server.xml must equal the domain's own file, so building a template
        // copies the application list unchanged, with admin, mejb and shop.
        JarFile t1 = new JarFile(new File(home.dir, "templates/t1.jar"));
        String apps = new String(t1.getInputStream(t1.getEntry("config/server.xml")).readAllBytes(), "UTF-8");
        t1.close();
        assertTrue(apps, apps.contains("name=\"admin\"") && apps.contains("name=\"mejb\"") && apps.contains("name=\"shop\""));
        assertEquals(apps, ToolHome.read(new File(d, "config/server.xml")));

        // remove, from a directory other than the home: task, go on, the second domain of the list
        // (mydomain, m1)
        r = ToolHome.run(elsewhere, home.java(main), "2", "", "2");
        assertTrue(r.toString(), r.out.contains("Done."));
        assertFalse(d.exists());
        assertFalse(ToolHome.read(new File(home.dir, "domains.xml")).contains("m1"));
    }
}
