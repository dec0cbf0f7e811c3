/*
 * One backend session held by the load balancer: its id, the id of the host that sent it, the last
 * access time and its raw bytes. It is also a node of the manager's doubly linked LRU list.
 * Clearing manager marks it invalid. writeExternal and readExternal define the stored form: id,
 * originator id, time, data length, then the data.
 */
package com.fensalor.web.loadbalancer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//
// A session which is cached and swapped out-of-memory
//
public final class RemoteSession {
    RemoteSessionManager manager;
    String id;
    String orignatorId;
    long lastAccessedTime;
    byte[] data;

    boolean swapped = false;

    // doubly linked list
    RemoteSession prev;
    RemoteSession next;

    RemoteSession(RemoteSessionManager manager) {
        this.manager = manager;
        this.lastAccessedTime = System.currentTimeMillis();
    }

    synchronized void access() {
        lastAccessedTime = System.currentTimeMillis();
    }

    /**
     * The destroy step runs only once; later calls find manager already null.
     */
    synchronized void invalidate() {
        if (manager != null) {
            manager.destroySession(this);
            manager = null;
        }
    }

    // Note: this method should be invoked in properly synchronized block.
    boolean isValid() {
        return manager != null;
    }

    /**
     * The neighbours are joined to each other; on an unlinked node both links are null and nothing
     * changes.
     */
    void remove() {
        if (prev != null) prev.next = next;
        if (next != null) next.prev = prev;
        prev = next = null;
    }

    void insertBefore(RemoteSession pos) {
        // A node already directly before pos is left in place.
        if (next != pos) {
            remove();
            prev = pos.prev;
            next = pos;
            if (prev != null) prev.next = this;
            if (next != null) next.prev = this;
        }
    }

    void insertAfter(RemoteSession pos) {
        // A node already directly after pos is left in place.
        if (prev != pos) {
            remove();
            prev = pos;
            next = pos.next;
            if (prev != null) prev.next = this;
            if (next != null) next.prev = this;
        }
    }

    void writeExternal(DataOutputStream out) throws IOException {
        out.writeUTF(id);
        out.writeUTF(orignatorId);
        out.writeLong(lastAccessedTime);
        out.writeInt(data.length);
        out.write(data);
    }

    void readExternal(DataInputStream in) throws IOException {
        id = in.readUTF();
        orignatorId = in.readUTF();
        lastAccessedTime = in.readLong();
        // readFully throws EOFException if fewer bytes remain than the stored length.
        data = new byte[in.readInt()];
        in.readFully(data);
    }
}
