/*
 * Exercises the SSH domain tools against an sshd started by a script for this class, logging in as
 * its test user with a fixed password. startSshd starts sshd, generates an RSA key pair in a
 * separate local home and builds a NodeManager.zip for the tool home; every tool run gets that
 * local home as user.home. The main test runs SetupSSH on a pseudo-terminal, then installs a node,
 * creates, lists, starts, stops and deletes a remote domain, and starts the NodeManager. Each step
 * is checked through files written under the sshd user's home. stopSshd ends sshd by its pid file.
 */
package com.fensalor.tools.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.tools.ToolHome;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SSH tools against a private sshd on localhost (src/test/resources/ssh/start-sshd.sh, which
 * needs root and openssh-server), logging in as its test user.
 */
public class SSHToolsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String USER = "fensalorssh";
    private static final String PASSWORD = "fensalorssh";
    private static File work;
    private static File localUserHome;
    private static ToolHome home;
    private static String port;

    @BeforeClass
    public static void startSshd() throws Exception {
        // the test user must reach its home below the temporary folder
        tmp.getRoot().setExecutable(true, false);
        work = tmp.newFolder("ssh");
        String script = new File(SSHToolsTest.class.getResource("/ssh/start-sshd.sh").toURI()).getPath();
        // The script takes the work directory and leaves the chosen port in work/port and the sshd
        // pid in work/sshd.pid; the test user's home is work/home.
        ToolHome.Result r = ToolHome.run(work, Arrays.asList("sh", script, work.getPath()));
        assertEquals(r.toString(), 0, r.exit);
        port = ToolHome.read(new File(work, "port")).trim();
        localUserHome = tmp.newFolder("local");
        new File(localUserHome, ".ssh").mkdirs();
        // A 2048-bit RSA key in PEM format with an empty passphrase, written to the local home
        // that SetupSSH later installs into the test user's authorized_keys.
        r = ToolHome.run(localUserHome, Arrays.asList("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "",
                "-f", new File(localUserHome, ".ssh/id_rsa").getPath()));
        assertEquals(r.toString(), 0, r.exit);
        home = new ToolHome(tmp.newFolder("home"));
        // The archive whose files reappear under clustertool/NodeManager on the remote side after
        // InstallNodeSSH.
        nodeManagerZip(new File(home.dir, "clustertool/NodeManager.zip"));
    }

    @AfterClass
    public static void stopSshd() throws Exception {
        File pid = new File(work, "sshd.pid");
        // The pid file is missing if startSshd failed before sshd came up.
        if (pid.exists())
            ToolHome.kill("-TERM", ToolHome.read(pid));
    }

    /** A stand-in NodeManager: the files the tools edit, and a startup script leaving a mark. */
    private static void nodeManagerZip(File zip) throws Exception {
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Names ending in / have null content and become directory entries; bin/startup writes a
        // started file into the NodeManager directory, which the main test waits for.
        String[][] entries = {
            {"log/", null},
            {"config/service.xml", "<services><service class=\"com.fensalor.agent.runtime.ws.WebServiceManager\">"
                + "<attribute name=\"webServicePort\" value=\"" + ToolHome.freePort() + "\"/></service></services>"},
            {"plugins/plugin-lists.xml", "<plugins><plugin folder=\"aas-plugin\" enable=\"false\"/></plugins>"},
            {"plugins/aas-plugin/plugin.xml", "<plugin><attributes><attribute name=\"fensalorHome\" value=\"\"/></attributes></plugin>"},
            {"bin/startup", "echo started > \"$(dirname \"$0\")/../started\"\n"}};
        for (String[] e : entries) {
            out.putNextEntry(new ZipEntry(e[0]));
            if (e[1] != null)
                out.write(e[1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
    }

    private static ToolHome.Result tool(Class<?> tool, String... args) throws Exception {
        List<String> cmd = home.java(tool.getName(), args);
        // Inserted at index 3 of the java command, like the other JVM options the tests add, so
        // the tool uses the key pair in localUserHome rather than the real user's.
        cmd.add(3, "-Duser.home=" + localUserHome);
        return home.run(cmd);
    }

    private static String[] remote(String remote, String... more) {
        // Common login and target arguments; for example remote(r, "-n", "r1") ends with -d r -n
        // r1.
        List<String> args = new ArrayList<String>(Arrays.asList("-u", USER, "-p", PASSWORD, "-h", "127.0.0.1", "-P", port, "-d", remote));
        args.addAll(Arrays.asList(more));
        return args.toArray(new String[0]);
    }

    private static void assertOut(ToolHome.Result r, String text) {
        assertTrue(r.toString(), r.out.contains(text));
    }

    @Test
    public void refusesWithoutUserOrHosts() throws Exception {
        // Each tool must print its refusal: ListDomainSSH without -u, and StartDomainSSH and
        // SetupSSH without -h.
        assertOut(tool(ListDomainSSH.class, "-h", "127.0.0.1", "-d", "/nowhere"), "用户名不能为空");
        assertOut(tool(StartDomainSSH.class, "-u", USER, "-d", "/nowhere"), "主机列表不能为空");
        assertOut(tool(SetupSSH.class, "-u", USER), "主机列表不能为空");
    }

    @Test
    public void setsUpKeyInstallsNodeAndRunsRemoteDomain() throws Exception {
        // SetupSSH asks for the password on the console, so it runs on a terminal
        StringBuilder cmd = new StringBuilder();
        List<String> setup = home.java(SetupSSH.class.getName(), "-u", USER, "-h", "127.0.0.1", "-P", port);
        setup.add(3, "-Duser.home=" + localUserHome);
        // Each argument is single-quoted for the shell that script runs; script -qec runs the
        // command on a pseudo-terminal and sends its own transcript to /dev/null, and the password
        // goes in through run's second argument.
        for (String arg : setup)
            cmd.append(" '").append(arg).append('\'');
        ToolHome.Result r = home.run(Arrays.asList("script", "-qec", cmd.toString(), "/dev/null"), PASSWORD);
        assertOut(r, "ssh免密登录建立成功");
        String key = ToolHome.read(new File(localUserHome, ".ssh/id_rsa.pub")).trim();
        // SetupSSH must add the generated public key to the test user's authorized_keys.
        assertTrue(ToolHome.read(new File(work, "home/.ssh/authorized_keys")).contains(key));

        String remote = new File(work, "home/fensalor").getPath();
        File domain = new File(remote, "domains/r1");
        int domainPort = ToolHome.freePort();
        assertOut(tool(InstallNodeSSH.class, remote(remote)), "节点安装成功");
        assertTrue(new File(remote, "lib").isDirectory());
        // InstallNodeSSH must write the host address into the unpacked service.xml.
        assertTrue(ToolHome.read(new File(remote, "clustertool/NodeManager/config/service.xml")).contains("127.0.0.1"));
        assertOut(tool(CreateDomainSSH.class, remote(remote, "-n", "r1", "-domainport", String.valueOf(domainPort))), "创建域成功");
        assertTrue(new File(domain, "store/users.db").exists());
        // A stopped domain is listed after a tab; once started it is shown as r1(running).
        assertOut(tool(ListDomainSSH.class, remote(remote)), "\tr1");
        try {
            assertOut(tool(StartDomainSSH.class, remote(remote, "-n", "r1")), "启动域成功");
            boolean running = ToolHome.waitPing(domainPort, "State: running", 90);
            assertTrue(ToolHome.read(new File(domain, "logs/fensalor.log.0")), running);
            assertOut(tool(ListDomainSSH.class, remote(remote)), "r1(running)");
            assertOut(tool(StopDomainSSH.class, remote(remote, "-n", "r1")), "停止域成功");
            assertTrue(ToolHome.waitPing(domainPort, null, 10));
        } finally {
            // A leftover domain process is killed in finally so that it cannot outlive the test.
            File pid = new File(domain, "bin/pid");
            if (pid.exists())
                ToolHome.kill("-9", ToolHome.read(pid));
        }
        assertOut(tool(DeleteDomainSSH.class, remote(remote, "-n", "r1")), "删除成功");
        assertFalse(domain.exists());
        assertFalse(ToolHome.read(new File(remote, "domains.xml")).contains("r1"));

        assertOut(tool(StartNodeManagerSSH.class, remote(remote)), "启动成功");
        File started = new File(remote, "clustertool/NodeManager/started");
        // Waits up to 20 × 500 ms, about 10 s, for the startup script's mark.
        for (int i = 0; i < 20 && !started.exists(); i++)
            Thread.sleep(500);
        assertTrue(started.exists());
    }
}
