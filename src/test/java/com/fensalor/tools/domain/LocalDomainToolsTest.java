/*
 * Runs the domain tools as separate JVMs on a fresh ToolHome and checks the files and processes
 * they leave behind. One test goes through create, start, the refusals while the domain runs, stop
 * and delete for a domain on a free port. The other creates a domain in an outside directory and
 * checks that it is linked into the home and deleted along with it.
 */
package com.fensalor.tools.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.tools.ToolHome;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CreateDomain, StartDomain, StopDomain and DeleteDomain run as a user runs them.
 */
public class LocalDomainToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createStartStopDelete() throws Exception {
        ToolHome home = new ToolHome(tmp.newFolder("home"));
        int port = ToolHome.freePort();
        File domain = home.domain("d1");
        // CreateDomain must register d1 in domains.xml, write the port into its conf, and create
        // its user store and the mejb entry.
        ToolHome.Result r = home.run(home.java(CreateDomain.class.getName(), "-n", "d1", "-p", String.valueOf(port)));
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(ToolHome.read(new File(home.dir, "domains.xml")).contains("NAME=\"d1\""));
        assertTrue(ToolHome.read(new File(domain, "config/fensalor.conf")).contains("VALUE=\"" + port + "\""));
        assertTrue(new File(domain, "store/users.db").exists());
        assertTrue(ToolHome.read(new File(domain, "config/server.xml")).contains("name=\"mejb\""));
        try {
            // from a directory other than the home
            r = ToolHome.run(tmp.newFolder("elsewhere"), home.java(StartDomain.class.getName(), "-n", "d1"));
            assertEquals(r.toString(), 0, r.exit);
            // The domain's log is the failure message if the running state never shows within the
            // wait.
            boolean running = ToolHome.waitPing(port, "State: running", 90);
            assertTrue(ToolHome.read(new File(domain, "logs/fensalor.log.0")), running);
            // its start script names the server after the domain
            ProcessHandle server = ProcessHandle.of(Long.parseLong(ToolHome.read(new File(domain, "bin/pid")).trim())).get();
            assertTrue(Arrays.asList(server.info().arguments().get()).contains("-Dcom.fensalor.server.name=d1"));
            // the template's system applications, admin and mejb (the admin one fails without a web licence)
            String apps = ToolHome.appctl(port, "admin", "list");
            // (?s) lets . match newlines, so the pattern needs a line starting with mejb, spaces,
            // then Running anywhere in the output; admin only has to be listed.
            assertTrue(apps, apps != null && apps.contains("\nadmin ") && apps.matches("(?s).*\\nmejb +Running.*"));
            // A second start, and a delete, while the domain runs must both report that it is
            // running.
            r = home.run(home.java(StartDomain.class.getName(), "-n", "d1"));
            assertTrue(r.toString(), r.out.contains("domain is running"));
            r = home.run(home.java(DeleteDomain.class.getName(), "-n", "d1"));
            assertTrue(r.toString(), r.out.contains("domain is running"));
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion; r then holds
            // StopDomain's result for the check below.
            r = home.run(home.java(StopDomain.class.getName(), "-n", "d1"));
        }
        assertEquals(r.toString(), 0, r.exit);
        // waitPing with no expected text must succeed within its limit once the domain is stopped.
        assertTrue(ToolHome.waitPing(port, null, 10));
        r = home.run(home.java(DeleteDomain.class.getName(), "-n", "d1"));
        assertEquals(r.toString(), 0, r.exit);
        assertFalse(domain.exists());
        assertFalse(ToolHome.read(new File(home.dir, "domains.xml")).contains("d1"));
    }

    @Test
    public void createInOtherDirectoryLinksIt() throws Exception {
        ToolHome home = new ToolHome(tmp.newFolder("home"));
        File other = tmp.newFolder("other");
        ToolHome.Result r = home.run(home.java(CreateDomain.class.getName(), "-n", "d2", "-d", other.getPath()));
        assertEquals(r.toString(), 0, r.exit);
        // -d puts the domain under other, and the home's domain entry must be a symbolic link to
        // it.
        assertEquals(new File(other, "d2").toPath(), java.nio.file.Files.readSymbolicLink(home.domain("d2").toPath()));
        assertTrue(new File(other, "d2/bin/startfensalor").canExecute());
        r = home.run(home.java(DeleteDomain.class.getName(), "-n", "d2"));
        assertEquals(r.toString(), 0, r.exit);
        // Deleting through the link also removes the real directory.
        assertFalse(new File(other, "d2").exists());
    }
}
