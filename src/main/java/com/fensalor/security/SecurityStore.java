/*
 * Keeps users and groups as Java-serialized objects in two DBM files, keyed by user id and group
 * name. loadAll must run before any other method, since it opens both files and records when
 * users.db was last modified. Reads of users reopen users.db when its modification time has
 * changed, and writes through this class record the new time so they do not trigger a reload.
 * Groups are never reopened. Deleting a user also removes them from every group except EVERYONE.
 */
package com.fensalor.security;

import com.fensalor.server.Config;
import com.fensalor.util.DBM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class SecurityStore {

    private DBM users;
    private DBM groups;
    /**
     * Modification time of users.db as last seen or written by this instance; compared against the
     * file to decide whether to reopen.
     */
    private long lastModifyTime = 0;
    private File userDB;

    public SecurityStore() throws Exception {

    }

    public void loadAll() throws Exception {
        this.userDB = Config.getFile("store/users.db");
        File groupDB = Config.getFile("store/groups.db");
        this.lastModifyTime = this.userDB.lastModified();
        users = new DBM(userDB, 1);
        groups = new DBM(groupDB, 1);
    }

    /**
     * Synchronized with getUser so a reopen and the handle swap are not interleaved.
     */
    public synchronized Enumeration<User> getUsers() {
        // On a changed file users.db is reopened once and the old handle closed; lastModifyTime
        // is taken before the reopen, so a change made meanwhile is seen by the next read.
        long time = this.userDB.lastModified();
        if (lastModifyTime != time) {
            try {
                DBM old = users;
                users = new DBM(userDB, 1);
                lastModifyTime = time;
                closeQuietly(old);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new ObjectEnumerator<User>(users);
    }

    public void close() {
        try {
            if (users != null) {
                users.close();
            }
            if (groups != null) {
                groups.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns null for a missing user, since a null record deserializes to null, and also when
     * reopening, reading or deserializing fails.
     */
    public synchronized User getUser(String userid) {
        try {
            long time = this.userDB.lastModified();
            if (lastModifyTime != time) {
                DBM old = users;
                users = new DBM(userDB, 1);
                lastModifyTime = time;
                closeQuietly(old);
            }
            return (User) deserialize(users.fetch(userid));
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public boolean addUser(User user) throws Exception {
        // Passes 0 where updateUser passes 1, and returns the store result as is.
        boolean res = this.users.store(user.getUserid(), serialize(user),
                0);
        lastModifyTime = this.userDB.lastModified();
        return res;
    }

    /**
     * Delete a user from database. Note: this method also update group
     * database.
     *
     * @param userid
     *            user id
     * @return <tt>true</tt> if user exist and has been successfully deleted.
     * @exception Exception
     *                Database error raised.
     */
    public boolean deleteUser(String userid) throws Exception {
        if (!this.users.delete(userid)) {
            return false;
        }
        Principal user = new PrincipalImpl(userid);
        byte[] key = this.groups.firstkey();
        Group g;
        // Walks every group key with firstkey/nextkey; each changed group is written back with
        // flag 1, as updateGroup does.
        while (key != null) {
            g = (Group) deserialize(this.groups.fetch(key));
            // EVERYONE is skipped, so its stored membership is never changed here.
            if (!g.equals(Security.EVERYONE) && g.isMember(user)) {
                g.removeMember(user);
                this.groups.store(g.getName(), serialize(g), 1);
            }
            key = this.groups.nextkey(key);
        }
        lastModifyTime = this.userDB.lastModified();
        return true;
    }

    public void updateUser(User user) throws Exception {
        this.users.store(user.getUserid(), serialize(user), 1);
        lastModifyTime = this.userDB.lastModified();
    }

    /**
     * Unlike getUsers, no reload check: the enumeration reads the groups handle opened by loadAll.
     */
    public Enumeration<Group> getGroups() {
        return new ObjectEnumerator<Group>(this.groups);
    }

    public Group getGroup(String name) {
        try {
            return (Group) deserialize(this.groups.fetch(name));
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public boolean addGroup(Group group) throws Exception {
        return this.groups.store(group.getName(), serialize(group), 0);
    }


    /**
     * delete a group from database.
     *
     * @param groupName
     *            group name
     * @return <tt>true</tt> if group exist and has been successfully deleted.
     * @exception Exception
     *                Database error raised.
     */
    public boolean deleteGroup(String groupName) throws Exception {
        if (!this.groups.delete(groupName)) {
            return false;
        }
        return true;
    }

    public void updateGroup(Group group) throws Exception {
        this.groups.store(group.getName(), serialize(group), 1);
    }

    private static void closeQuietly(DBM db) {
        try {
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(obj);
        out.flush();
        return bos.toByteArray();
    }

    private static Object deserialize(byte[] bytes) throws IOException,
            ClassNotFoundException {
        if (bytes == null) {
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream in = new ObjectInputStream(bis);
        return in.readObject();
    }

    /**
     * Walks a DBM lazily: the first key is fetched on construction, and each nextElement reads the
     * record for the current key, then advances to the next key before deserializing.
     */
    private static class ObjectEnumerator<T> implements Enumeration<T> {

        private DBM db;
        private byte[] next = null;

        ObjectEnumerator(DBM db) {
            this.db = db;
            try {
                this.next = db.firstkey();
            } catch (IOException e) {
                // Read failures are rethrown unchecked because Enumeration methods cannot throw
                // IOException.
                throw new RuntimeException("DBM enumeration failure.");
            }
        }

        public boolean hasMoreElements() {
            return this.next != null;
        }

        public T nextElement() {
            if (this.next == null) {
                throw new NoSuchElementException();
            }
            try {
                byte[] data = this.db.fetch(this.next);
                // Advancing before deserializing means a corrupt record still moves the cursor
                // past it before the RuntimeException is thrown.
                this.next = this.db.nextkey(this.next);
                return (T) deserialize(data);
            } catch (IOException e) {
                throw new RuntimeException("Data format error.");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Data format error.");
            }
        }
    }

}
