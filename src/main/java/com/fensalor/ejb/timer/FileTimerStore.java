/*
 * Persists timers in a DBM file. Each entry's key is the TimerId's bytes, and its value is the
 * Java-serialized TimerData. EJBTimerService opens the store at start and writes an entry on
 * creation and on every scheduling. It deletes the entry on destroy and reads all entries back at
 * startup.
 */
package com.fensalor.ejb.timer;

import com.fensalor.util.DBM;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

/**
 * 基于文件的Timer Store.
 *
 * <p>ejb timer将以这个类实现的方式存储在文件中.
 *
 * <p>本质上, ejb timer存储在一个dbm文件中.
 */

public class FileTimerStore implements TimerStore {

    private DBM store;

    public FileTimerStore(File file) throws IOException {
        store = new DBM(file, 17);
    }

    public void close() throws IOException {
        store.close();
    }

    public void addTimer(TimerId timerId, TimerData timerData) 
            throws IOException {
        // The same id is written again each time its timer is scheduled.
        byte[] key = timerId.toByteArray();
        byte[] data = serializeTimerData(timerData);
        store.store(key, data, 1);
    }

    public void removeTimer(TimerId timerId) throws IOException {
        byte[] key = timerId.toByteArray();
        store.delete(key);
    }

    public Collection<TimerData> getTimers() throws IOException {
        List<TimerData> timers = Utils.newList();
        synchronized (store) {
            // The next key is read before the current value is decoded, so deleting a bad entry
            // does not break the walk.
            byte[] next = store.firstkey();
            while (next != null) {
                byte[] key = next;
                byte[] data = store.fetch(key);
                next = store.nextkey(next);
                try {
                    TimerData timerData = deserializeTimerData(data);
                    timers.add(timerData);
                } catch (Exception ex) {
                    store.delete(key);
                }
            }
        }
        return timers;
    }

    private byte[] serializeTimerData(TimerData timerData) 
            throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(timerData);
        // Flushing pushes buffered object data into the byte array before it is copied out.
        out.flush();
        return bos.toByteArray();
    }

    private TimerData deserializeTimerData(byte[] data) 
            throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream in = new ObjectInputStream(bis);
        return (TimerData)in.readObject();
    }
}
