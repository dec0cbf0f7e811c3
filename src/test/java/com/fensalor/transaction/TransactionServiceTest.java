/*
 * Drives each transaction scenario by writing a fresh domain with a fensalor.conf and running
 * TxScenarios in a child JVM, judged only by its exit status. domain picks a free port for the
 * Muxer and sets EnableTxLog; server builds the java command line, collects the child's output and
 * fails with that output as the message. The recovery tests call server twice on one domain, so
 * the transaction log and the resource files left by the first child are read by the second.
 */
package com.fensalor.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each scenario runs in a server JVM of its own (TxScenarios), booted from a fensalor.conf with the
 * TransactionService; the recovery tests end one such JVM between prepare and commit and recover in
 * the next.
 */
public class TransactionServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes its own folder under the rule's temporary folder, so scenarios share files
     * only when a test passes the same domain twice.
     */
    private File domain(boolean txLog) throws Exception {
        // The port is released on close, and the child's Muxer binds it.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        File domain = new File(tmp.newFolder(), "domain");
        File config = new File(domain, "config");
        assertTrue(config.mkdirs());
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(config, "fensalor.conf")), "UTF-8");
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=default\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=ORBWorker\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
                + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
                + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + port + "\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.corba.ORBService\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.transaction.TransactionService\">\n"
                + "  <ATTRIBUTE NAME=\"EnableTxLog\" VALUE=\"" + txLog + "\"/>\n"
                + "</SERVICE>\n</CONFIG>\n");
        out.close();
        return domain;
    }

    /** Runs TxScenarios in a new JVM and checks its exit status. */
    private void server(int expected, File domain, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Carries over boot class path and --add-opens flags so the child runs with the same
        // access settings as this JVM.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("-Xbootclasspath") || arg.startsWith("--add-opens"))
                cmd.add(arg);
        cmd.add("-cp");
        // Under the surefire runner the test class path is in its own property; otherwise this
        // JVM's class path is used.
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add(TxScenarios.class.getName());
        cmd.add(domain.getPath());
        for (String arg : args)
            cmd.add(arg);
        // Merging stderr into stdout lets one loop read everything the child prints.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // Reading to end of stream before waitFor keeps the child from blocking on a full pipe;
        // read cannot return 0 with a non-empty buffer, so the loop ends only at -1.
        for (int n; (n = in.read(buf)) > 0; )
            output.write(buf, 0, n);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        // The exit status must match: 0 for a passing scenario, TxScenarios.CRASHED for a
        // deliberate halt, with the child's output as the failure message.
        assertEquals(output.toString(), expected, p.exitValue());
    }

    @Test
    public void twoResourcesCommitThroughTwoPhaseCommit() throws Exception {
        server(0, domain(false), "commit");
    }

    @Test
    public void failingPrepareRollsBothBack() throws Exception {
        server(0, domain(false), "failing-prepare");
    }

    @Test
    public void heuristicHazardIsReportedAsMixedAndForgotten() throws Exception {
        server(0, domain(false), "heuristic-hazard");
    }

    @Test
    public void rollbackOnlyRollsBack() throws Exception {
        server(0, domain(false), "rollback-only");
    }

    @Test
    public void timeoutRollsBack() throws Exception {
        server(0, domain(false), "timeout");
    }

    @Test
    public void xaTerminatorCompletesImportedTransaction() throws Exception {
        server(0, domain(false), "xa-terminator");
    }

    @Test
    public void recoveryCommitsPreparedTransaction() throws Exception {
        File domain = domain(true);
        // The first run must halt during the commit phase and leave the log's cover file; the
        // second run recovers and expects the branch committed.
        server(TxScenarios.CRASHED, domain, "crash-commit");
        assertTrue(new File(domain, "logs/tx/cover").exists());
        server(0, domain, "recover", "committed");
    }

    @Test
    public void recoveryRollsBackBranchPreparedBeforeTheLog() throws Exception {
        File domain = domain(true);
        // Halting in b's prepare leaves only a's branch prepared, and recovery must roll it back.
        server(TxScenarios.CRASHED, domain, "crash-prepare");
        server(0, domain, "recover", "rolledback");
    }
}
