/*
 * Checks LinuxNetstat's port tests against a socket this JVM holds, first through its main in a
 * child JVM and then directly. It also checks CommandUtil running a script and commands, and
 * LinuxKiller ending a process.
 */
package com.fensalor.tools.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.tools.ToolHome;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class LinuxNetstatTest {

    private static String netstat(int port) throws Exception {
        // Runs LinuxNetstat's main with the port in a child JVM and returns its trimmed output,
        // true or false.
        return ToolHome.run(new File("."), Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
                LinuxNetstat.class.getName(), String.valueOf(port))).out.trim();
    }

    @Test
    public void printsListeningStateOfPort() throws Exception {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        try {
            assertEquals("true", netstat(port));
            assertEquals(String.valueOf(ProcessHandle.current().pid()), new LinuxNetstat().getPidByPort(port));
        } finally {
            socket.close();
        }
        assertEquals("false", netstat(port));
        assertFalse(new LinuxNetstat().isUsing(port));
    }

    @Test
    public void runsScriptsAndCommands() throws Exception {
        CommandUtil util = CommandUtil.newInstance();
        // The script's two lines come back joined by the line separator, with no trailing one.
        assertEquals("a" + System.lineSeparator() + "b", util.executeCmdWithResult("#! /bin/sh\necho a\necho b\n", null, null));
        Process p = util.execute("sleep 1", null, null, true);
        assertFalse(CommandUtil.isProcessTerminate(p));
        p.waitFor();
        assertTrue(CommandUtil.isProcessTerminate(p));
        Process killed = util.execute("sleep 30", null, null, true);
        new LinuxKiller().kill(String.valueOf(killed.pid()));
        assertEquals(137, killed.waitFor());
    }
}
