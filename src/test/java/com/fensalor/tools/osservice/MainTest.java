/*
 * Runs the service installer Main as an external process inside a private mount namespace, feeds
 * it answers on standard input, and checks the init script and run-level links it writes. The
 * shell command bind-mounts copies of the init directories over /etc, so every write lands under
 * the temporary folder and the real /etc stays as it was, which the last assertions confirm.
 */
package com.fensalor.tools.osservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.tools.ToolHome;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service installer run as a user runs it, choosing Debian, in a mount namespace where
 * /etc/init.d and /etc/rc?.d are copies (so the system is not changed; needs root).
 */
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installsDebianServiceIntoTemporaryRoot() throws Exception {
        ToolHome home = new ToolHome(tmp.newFolder("home"));
        File etc = new File(tmp.getRoot(), "etc");
        String name = "fensalor-test";
        File domain = home.domain("mydomain");
        List<String> java = home.java(Main.class.getName(), "-s", home.dir.getPath(), "-d", domain.getPath(), "-name", name);
        // set -e stops at the first failing copy or mount, and exec replaces the shell with the
        // java process, so the exit status read back is the installer's own.
        StringBuilder cmd = new StringBuilder("set -e; mkdir '" + etc + "'; for d in init.d rc0.d rc1.d rc2.d rc3.d rc4.d rc5.d rc6.d rcS.d;"
                + " do cp -a /etc/$d '" + etc + "'; mount --bind '" + etc + "'/$d /etc/$d; done; exec");
        // Each argument is single-quoted so that paths with spaces stay one word for sh.
        for (String arg : java)
            cmd.append(" '").append(arg).append('\'');
        // unshare -m gives the shell its own mount namespace, so the bind mounts vanish when it
        // ends.
        List<String> unshare = new ArrayList<String>(Arrays.asList("unshare", "-m", "sh", "-c", cmd.toString()));

        // profile right, then 3: Debian
        ToolHome.Result r = home.run(unshare, "y", "3");
        assertEquals(r.toString(), 0, r.exit);
        File script = new File(etc, "init.d/" + name);
        assertTrue(r.toString(), script.canExecute());
        assertTrue(ToolHome.read(script).contains("DOMAIN_HOME=" + domain.getPath()));
        // The rc2.d listing only has to mention the name somewhere, as any link to the script
        // would.
        assertTrue(Arrays.asList(new File(etc, "rc2.d").list()).toString().contains(name));
        assertFalse(new File("/etc/init.d/" + name).exists());
        assertFalse(new File(domain, ".tmp").exists());
    }
}
