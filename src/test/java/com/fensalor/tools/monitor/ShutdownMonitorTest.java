/*
 * Starts ShutdownMonitor for a fresh domain on a free port and checks that it first starts the
 * domain, then replaces it once its server stops answering. The server is frozen with SIGSTOP
 * rather than killed, so only the missing answer can set off the restart. The monitor's output
 * goes to a log used as the failure message.
 */
package com.fensalor.tools.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.tools.ToolHome;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShutdownMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void restartsDomainWhoseMuxerStopsAnswering() throws Exception {
        ToolHome home = new ToolHome(tmp.newFolder("home"));
        File domain = home.domain("mydomain");
        int port = ToolHome.freePort();
        File conf = new File(domain, "config/fensalor.conf");
        // Replaces the value 6888 in the copied conf with the free port.
        ToolHome.write(conf, ToolHome.read(conf).replace("VALUE=\"6888\"", "VALUE=\"" + port + "\""));
        // the flag file WebService writes while the domain should be up
        assertTrue(new File(domain, "bin/port.fensalor").createNewFile());
        File pidFile = new File(domain, "bin/pid");

        List<String> cmd = home.java(ShutdownMonitor.class.getName());
        // Both options go in at index 3, the second ahead of the first; their order among the JVM
        // options does not matter.
        cmd.add(3, "-Dcom.fensalor.domain.home=" + domain);
        cmd.add(3, "-DmonitorInterval=1000");
        File log = new File(tmp.getRoot(), "monitor.log");
        Process monitor = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        String first = null;
        try {
            // nothing answers yet, so the monitor starts the domain and waits until it runs
            for (int i = 0; i < 150 && !ToolHome.read(log).contains("is started by ShutdownMonitor"); i++)
                Thread.sleep(1000);
            assertTrue(ToolHome.waitPing(port, "State: running", 1));
            first = ToolHome.read(pidFile).trim();
            ToolHome.kill("-STOP", first);
            boolean restarted = false;
            // Restarted means a new pid in bin/pid and a running reply, checked once a second for
            // up to about 120 s.
            for (int i = 0; i < 120 && !restarted; i++) {
                Thread.sleep(1000);
                String reply = ToolHome.ping(port);
                restarted = !ToolHome.read(pidFile).trim().equals(first) && reply != null && reply.contains("State: running");
            }
            assertTrue(ToolHome.read(log), restarted);
            // The frozen first process must be gone.
            assertFalse(ProcessHandle.of(Long.parseLong(first)).map(ProcessHandle::isAlive).orElse(false));
        } finally {
            // Cleanup ends the monitor, then kills the current server and the first one, which may
            // still be stopped.
            monitor.destroy();
            monitor.waitFor();
            if (pidFile.exists())
                ToolHome.kill("-9", ToolHome.read(pidFile));
            if (first != null)
                ToolHome.kill("-9", first);
        }
    }
}
