/*
 * Child-JVM entry point that boots a domain with J2EEServer, runs one transaction scenario named
 * by its second argument against two recording XA resources, and reports the outcome as its exit
 * status. main installs Jndi as the initial context factory before boot, so the service's bindings
 * land in Jndi.bound, then hands the running TransactionService to run. run checks the call order
 * each Rm records and the service's counters. The crash scenarios halt the JVM from inside an Rm
 * call, and recover, in the next JVM, relies on the Rm files and transaction log written by the
 * previous one.
 */
package com.fensalor.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.transaction.ots.RecoveryManager;
import com.fensalor.transaction.ots.XID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.resource.spi.XATerminator;
import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Runs one scenario in a server JVM of its own (started by TransactionServiceTest): boots the domain
 * given as first argument with J2EEServer as the server does, runs the scenario, and exits 0 when it
 * passed, 1 when it failed, 3 when it "crashed" on purpose (Runtime.halt inside an XAResource).
 */
public class TxScenarios {
    /**
     * The exit status the parent expects when an Rm halts the JVM on purpose.
     */
    static final int CRASHED = 3;
    /** The ORB registers it by name; named here so that it is compiled with this class. */
    static final Class<?> OTS_INITIALIZER = com.fensalor.transaction.ots.OTSInitializer.class;

    public static void main(String[] args) throws Exception {
        int status = 0;
        try {
            File domain = new File(args[0]);
            // Must be set before the server starts, so that everything the services bind during
            // boot goes into Jndi.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
            // The domain's parent directory is passed as the home, matching the layout
            // TransactionServiceTest builds.
            assertTrue(new J2EEServer(Collections.emptyMap()).startEmbedded(
                    domain.getParentFile().getPath(), domain.getPath()));
            TransactionService ts = TransactionService.getInstance();
            assertNotNull("TransactionService not loaded", ts);
            assertEquals("TransactionService state", 1, ts.getState());
            run(ts, domain, args);
        } catch (Throwable ex) {
            ex.printStackTrace(System.out);
            status = 1;
        }
        System.out.flush();
        // halt ends the JVM at once without shutdown hooks or waiting for server threads, so the
        // status chosen here is what the parent sees.
        Runtime.getRuntime().halt(status);
    }

    static void run(TransactionService ts, File domain, String[] args) throws Exception {
        UserTransaction ut = Config.getUserTransaction();
        TransactionManager tm = Config.getTransactionManager();
        // Both resources keep their branches in files in the domain, so a new Rm in the recover
        // run starts with what the crashed run wrote.
        Rm a = new Rm(domain, "a");
        Rm b = new Rm(domain, "b");
        String scenario = args[1];

        if (scenario.equals("commit")) {
            // The manager must be the very object the service bound in the substitute JNDI.
            assertSame(tm, Jndi.bound.get("java:/TransactionManager"));
            assertNotNull(Config.getTransactionSynchronizationRegistry());
            ut.begin();
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(b);
            assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
            ut.commit();
            // Two enlisted resources force two-phase commit, so each sees prepare then commit and
            // never "commit-1pc".
            assertEquals(Arrays.asList("start", "end", "prepare", "commit"), a.calls);
            assertEquals(Arrays.asList("start", "end", "prepare", "commit"), b.calls);
            assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
            // two branches of one transaction, named after the TxServerID
            assertArrayEquals(a.xid.getGlobalTransactionId(), b.xid.getGlobalTransactionId());
            assertFalse(Arrays.equals(a.xid.getBranchQualifier(), b.xid.getBranchQualifier()));
            // Branch qualifiers are read as UTF-8 text and must begin with the service's server
            // ID.
            assertTrue(new String(a.xid.getBranchQualifier(), "UTF-8").startsWith(ts.getTxServerID()));
            assertEquals(1, ts.getCommittedCount());
            assertEquals(0, ts.getActiveCount());
        } else if (scenario.equals("failing-prepare")) {
            // b votes to roll back in prepare, so only a, already prepared, gets a rollback call;
            // b's list ends at prepare.
            b.failPrepare = XAException.XA_RBROLLBACK;
            ut.begin();
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(b);
            try {
                ut.commit();
                fail("commit after a failed prepare");
            } catch (RollbackException expected) {
            }
            assertEquals(Arrays.asList("start", "end", "prepare", "rollback"), a.calls);
            assertEquals(Arrays.asList("start", "end", "prepare"), b.calls);
            assertEquals(1, ts.getRolledbackCount());
            assertEquals(0, ts.getCommittedCount());
        } else if (scenario.equals("heuristic-hazard")) {
            // A heuristic hazard on b's commit must reach the caller as HeuristicMixedException
            // and be followed by forget on b; a's calls are not checked here.
            b.failCommit = XAException.XA_HEURHAZ;
            ut.begin();
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(b);
            try {
                ut.commit();
                fail("commit with a heuristic hazard");
            } catch (HeuristicMixedException expected) {
            }
            assertEquals(Arrays.asList("start", "end", "prepare", "commit", "forget"), b.calls);
        } else if (scenario.equals("rollback-only")) {
            ut.begin();
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(b);
            // A rollback-only mark skips prepare, so both lists go straight from end to rollback.
            ut.setRollbackOnly();
            assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
            assertTrue(Config.getTransactionSynchronizationRegistry().getRollbackOnly());
            try {
                ut.commit();
                fail("commit of a rollback-only transaction");
            } catch (RollbackException expected) {
            }
            assertEquals(Arrays.asList("start", "end", "rollback"), a.calls);
            assertEquals(Arrays.asList("start", "end", "rollback"), b.calls);
            assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        } else if (scenario.equals("timeout")) {
            // With a one-second timeout the service rolls back on its own; the loop waits up to
            // 100 polls of 100 ms, about 10 seconds, for b's rollback.
            ut.setTransactionTimeout(1);
            ut.begin();
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(b);
            for (int i = 0; i < 100 && !b.calls.contains("rollback"); i++)
                Thread.sleep(100);
            assertEquals(Arrays.asList("start", "end", "rollback"), a.calls);
            assertEquals(Arrays.asList("start", "end", "rollback"), b.calls);
            assertEquals(1, ts.getTimedOutCount());
            assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
            // Once the timeout has cleared the thread's transaction, commit may fail as a rollback
            // or as having no transaction, so both are accepted.
            try {
                ut.commit();
                fail("commit of a timed out transaction");
            } catch (RollbackException | IllegalStateException expected) {
            }
            assertFalse(a.calls.contains("commit") || b.calls.contains("commit"));
        } else if (scenario.equals("xa-terminator")) {
            // a transaction imported by a resource adapter, as WorkManagerImpl and the EIS drive it
            TransactionManagerImpl tmi = (TransactionManagerImpl) tm;
            XID xid = XID.create(42, "imported".getBytes(), "eis".getBytes());
            // recreate ties the imported XID to this thread so the resources enlisted next join
            // it; release then detaches it, leaving no transaction on the thread.
            tmi.recreate(xid, 0);
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(b);
            tmi.release(xid);
            assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
            XATerminator xat = tmi.getXATerminator();
            // Completion runs only through the XATerminator: prepare, a recovery scan listing
            // exactly this XID, then a two-phase commit.
            assertEquals(XAResource.XA_OK, xat.prepare(xid));
            assertEquals(Arrays.asList(xid), Arrays.asList(xat.recover(XAResource.TMSTARTRSCAN)));
            xat.commit(xid, false);
            assertEquals(Arrays.asList("start", "end", "prepare", "commit"), a.calls);
            assertEquals(Arrays.asList("start", "end", "prepare", "commit"), b.calls);
            try {
                // A second commit of the finished XID must fail with XAER_NOTA, as the transaction
                // is no longer known.
                xat.commit(xid, false);
                fail("commit of a completed transaction");
            } catch (XAException expected) {
                assertEquals(XAException.XAER_NOTA, expected.errorCode);
            }
        } else if (scenario.startsWith("crash-")) {
            // what JDBCService does at start when the log is on
            RecoveryManager.recoverXAResources(new ArrayList<XAResource>());
            (scenario.equals("crash-commit") ? a : b).haltOn = scenario.substring(6);
            // haltOn was set from substring(6): "crash-commit" gives "commit" on a, halting after
            // both branches are prepared; "crash-prepare" gives "prepare" on b, halting before b
            // records anything.
            ut.begin();
            tm.getTransaction().enlistResource(a);
            tm.getTransaction().enlistResource(b);
            ut.commit();
            // Reached only when no halt happened, which fails the run with status 1.
            fail("no crash");
        } else if (scenario.equals("recover")) {
            String outcome = args[2];
            // Both resources are handed to recovery, which calls recover on them and then
            // completes their prepared branches; outcome is the third argument, "committed" or
            // "rolledback".
            RecoveryManager.recoverXAResources(Arrays.<XAResource>asList(a, b));
            // Each checked Rm must hold exactly one branch, and its state after recovery must
            // equal the expected outcome.
            assertEquals(outcome, a.onlyState());
            if (outcome.equals("committed")) {
                assertEquals(outcome, b.onlyState());
                assertEquals(Arrays.asList("recover", "commit"), a.calls);
                assertEquals(1, ts.getCommittedRecoveredTxCount());
            } else {
                // In the rollback case only a had a prepared branch, so only a is checked, and the
                // service counts it as a standalone resource rollback.
                assertEquals(Arrays.asList("recover", "rollback"), a.calls);
                assertEquals(1, ts.getRolledbackStandaloneXAResourceCount());
            }
            // No transaction control may be left once recovery is done.
            assertTrue(RecoveryManager.getAllControls().isEmpty());
        } else {
            fail("unknown scenario " + scenario);
        }
    }

    /**
     * A resource manager recording the calls it gets; its prepared and completed branches are kept in
     * a file, so that it still knows them after the JVM ends.
     */
    static class Rm implements XAResource {
        /**
         * Synchronized because the timeout rollback is recorded by another thread while the main
         * thread polls the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final File file;
        /**
         * Branch key to state, sorted so the file is written in a stable order; a key is format
         * ID, global ID hex and qualifier hex separated by spaces.
         */
        final Map<String, String> branches = new TreeMap<String, String>();
        /**
         * The XID of the last start, read by the commit scenario.
         */
        Xid xid;
        /**
         * A nonzero XAException code makes prepare or commit throw it; 0 means succeed.
         */
        int failPrepare;
        int failCommit;
        /**
         * Name of the call at which the JVM halts; null means never.
         */
        String haltOn;

        /**
         * Each line is "state key", split at the first space, so "prepared 7 0a0b 0c" gives key "7
         * 0a0b 0c" and state "prepared".
         */
        Rm(File dir, String name) throws IOException {
            file = new File(dir, "rm-" + name + ".txt");
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    int sp = line.indexOf(' ');
                    branches.put(line.substring(sp + 1), line.substring(0, sp));
                }
            }
        }

        private static String key(Xid xid) {
            return xid.getFormatId() + " " + hex(xid.getGlobalTransactionId()) + " "
                    + hex(xid.getBranchQualifier());
        }

        private static String hex(byte[] b) {
            // Two lowercase hex digits per byte; %02x on a byte gives its unsigned value, so -1
            // becomes "ff".
            StringBuilder sb = new StringBuilder();
            for (byte x : b)
                sb.append(String.format("%02x", x));
            return sb.toString();
        }

        /**
         * Rewrites the whole file from the map on each change, so the file always matches the map;
         * a write failure reaches the caller as XAER_RMERR.
         */
        private synchronized void record(Xid xid, String state) throws XAException {
            branches.put(key(xid), state);
            try {
                Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                for (Map.Entry<String, String> e : branches.entrySet())
                    w.write(e.getValue() + " " + e.getKey() + "\n");
                w.close();
            } catch (IOException ex) {
                throw new XAException(XAException.XAER_RMERR);
            }
        }

        /**
         * Fails unless exactly one branch is known, then returns its state.
         */
        synchronized String onlyState() {
            assertEquals(branches.toString(), 1, branches.size());
            return branches.values().iterator().next();
        }

        private void call(String name) {
            // The call is recorded before any halt, and output is flushed because halt skips all
            // flushing.
            calls.add(name);
            if (name.equals(haltOn)) {
                System.out.flush();
                Runtime.getRuntime().halt(CRASHED);
            }
        }

        public void start(Xid xid, int flags) {
            this.xid = xid;
            call("start");
        }

        public void end(Xid xid, int flags) {
            call("end");
        }

        /**
         * A failing prepare throws before recording, so nothing is written for that branch.
         */
        public int prepare(Xid xid) throws XAException {
            call("prepare");
            if (failPrepare != 0)
                throw new XAException(failPrepare);
            record(xid, "prepared");
            return XA_OK;
        }

        public void commit(Xid xid, boolean onePhase) throws XAException {
            // One-phase commits are recorded under their own name so the two-phase scenarios can
            // tell them apart.
            call(onePhase ? "commit-1pc" : "commit");
            if (failCommit != 0)
                throw new XAException(failCommit);
            // The branch is written as committed only after the failCommit check, so a failed
            // commit leaves it prepared.
            record(xid, "committed");
        }

        public void rollback(Xid xid) throws XAException {
            call("rollback");
            record(xid, "rolledback");
        }

        public void forget(Xid xid) {
            call("forget");
        }

        /**
         * Only a scan with TMSTARTRSCAN set returns anything, and only branches still prepared;
         * each Xid decodes its fields from the stored key on every call.
         */
        public synchronized Xid[] recover(int flag) {
            call("recover");
            List<Xid> xids = new ArrayList<Xid>();
            if ((flag & TMSTARTRSCAN) != 0) {
                for (Map.Entry<String, String> e : branches.entrySet()) {
                    if (e.getValue().equals("prepared")) {
                        final String[] f = e.getKey().split(" ");
                        xids.add(new Xid() {
                            public int getFormatId() {
                                return Integer.parseInt(f[0]);
                            }
                            public byte[] getGlobalTransactionId() {
                                return unhex(f[1]);
                            }
                            public byte[] getBranchQualifier() {
                                return unhex(f[2]);
                            }
                        });
                    }
                }
            }
            return xids.toArray(new Xid[xids.size()]);
        }

        private static byte[] unhex(String s) {
            // Reverses hex two characters per byte, so "0a0b" gives {10, 11}.
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            return b;
        }

        public boolean isSameRM(XAResource other) {
            // Identity only, so a and b always count as different resource managers.
            return other == this;
        }

        public int getTransactionTimeout() {
            // This resource keeps no timeout of its own: it reports 0 and refuses any setting.
            return 0;
        }

        public boolean setTransactionTimeout(int seconds) {
            return false;
        }
    }

    /** Holds what the service binds while no naming service is in the domain. */
    public static class Jndi implements InitialContextFactory {
        /**
         * Static so run can check what the service bound, whichever context instance did the
         * binding.
         */
        static final Map<String, Object> bound = new ConcurrentHashMap<String, Object>();

        public Context getInitialContext(Hashtable<?, ?> env) {
            // Each context is a proxy over the one shared map, so a bind through one is seen by a
            // lookup through any other.
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(),
                    new Class<?>[] { Context.class }, (proxy, m, a) -> {
                        switch (m.getName()) {
                        case "bind":
                        case "rebind":
                            // rebind replaces just as bind does; names are keyed by their string
                            // form, so a Name and an equal String hit the same entry.
                            bound.put(a[0].toString(), a[1]);
                            return null;
                        case "lookup":
                            // An unbound name gives null rather than an exception.
                            return bound.get(a[0].toString());
                        case "close":
                            return null;
                        default:
                            // Every other Context method is refused.
                            throw new OperationNotSupportedException(m.getName());
                        }
                    });
        }
    }
}
