/*
 * Runs SecurityAdminMain's add, change, remove and list jobs against a temporary domain that
 * starts with empty store files, then checks the results in two ways. It reads the listing
 * captured from System.out, and it reads a separately loaded SecurityStore. The steps depend on
 * one another: root is created without an admin, and root then authorises the later jobs.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The -a/-c/-r/-l jobs of SecurityAdminMain on a domain's store/users.db.
 */
public class SecurityAdminMainTest {

    /**
     * Uses a fresh instance, so the listing reflects what is stored rather than state held by the
     * instance that made the changes.
     */
    private static String list(File domain) throws Exception {
        SecurityAdminMain sa = new SecurityAdminMain();
        sa.init(domain.getPath());
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush puts the printed lines into buf; System.out is restored in finally, even when
        // listUser throws.
        System.setOut(new PrintStream(buf, true));
        try {
            sa.listUser();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void addChangeRemoveAndList() throws Exception {
        File domain = Files.createTempDirectory("domain").toFile();
        // a domain ships an empty store (store/users.db, store/groups.db)
        new File(domain, "store").mkdir();
        new File(domain, "store/users.db").createNewFile();
        new File(domain, "store/groups.db").createNewFile();
        SecurityAdminMain sa = new SecurityAdminMain();
        sa.init(domain.getPath());
        // -a user pwd: the first user needs no admin
        sa.addUser("", "", "root", "Root1234");
        // -a admin adminpwd user pwd
        sa.addUser("root", "Root1234", "carl", "Carl1234");
        try {
            // Any exception counts here, since the rejection of a wrong admin password is not tied
            // to one type.
            sa.addUser("root", "wrong", "dave", "Dave1234");
            fail("added with a wrong admin password");
        } catch (Exception expected) {
        }
        try {
            // "short" has 5 characters, whereas accepted passwords such as "Root1234" have 8, and
            // the rejection message must mention 8.
            sa.addUser("root", "Root1234", "dave", "short");
            fail("weak password accepted");
        } catch (SecurityAdminException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("8"));
        }
        // -c admin adminpwd user newpwd
        sa.changeUser("root", "Root1234", "carl", "Carl5678");

        String out = list(domain);
        // After one change, the listing must still show root and carl and a count of 2.
        assertTrue(out, out.contains(".root") && out.contains(".carl") && out.contains("2 User"));
        // A SecurityStore loaded afresh sees the password change and carl's admin membership
        // written through SecurityAdminMain.
        SecurityStore store = new SecurityStore();
        store.loadAll();
        assertEquals(new Password("Carl5678"), store.getUser("carl").getPassword());
        assertTrue(store.getGroup(Security.ADMIN_GROUP_NAME).isMember(new PrincipalImpl("carl")));

        // -r admin adminpwd user
        sa.removeUser("root", "Root1234", "carl");
        out = list(domain);
        assertTrue(out, out.contains("1 User") && !out.contains("carl"));
        // Reloaded, because the store's contents were read before carl was removed.
        store.loadAll();
        assertNull(store.getUser("carl"));
    }
}
