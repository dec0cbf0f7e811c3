/*
 * Gives each serialized class format a compact byte-array ID and persists the mapping through the
 * subclass's loadData and storeData key/value operations. Keys start with a record-type byte: one
 * for the last-issued ID counter, one for format-by-ID records, and one for info-by-class-name
 * records. Two in-memory maps cache class-name lookups and ID-to-format lookups. Every public and
 * private entry point is synchronized on the catalog, so the counter read-increment-store in
 * putClassInfo is not interleaved between threads of the same instance.
 */
package com.fensalor.web.session;

import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

/**
 * <tt>AbstractClassCatalog</tt> assigns a numeric ID to each serialized class
 * format and stores the formats through {@link #loadData} and
 * {@link #storeData}, which subclasses implement.
 */
public abstract class AbstractClassCatalog implements ClassCatalog {

    private static final byte REC_LAST_CLASS_ID = (byte) 0;
    private static final byte REC_CLASS_FORMAT = (byte) 1;
    private static final byte REC_CLASS_INFO = (byte) 2;

    /**
     * A single-byte key holding only the counter's record type, so the counter occupies exactly
     * one record.
     */
    private static final byte[] LAST_CLASS_ID_KEY = { REC_LAST_CLASS_ID };

    private Map<String, ClassInfo> classMap = Utils.newMap();
    private Map<ClassID, ObjectStreamClass> formatMap = Utils.newMap();

    @Override
    public synchronized byte[] getClassID(ObjectStreamClass classFormat)
            throws IOException, ClassNotFoundException {

        ClassInfo classInfo = getClassInfo(classFormat);
        return classInfo.getClassID();
    }

    @Override
    public synchronized ObjectStreamClass getClassFormat(byte[] classID)
            throws IOException, ClassNotFoundException {

        // Wrapping the array gives content-based equality for the map lookup.
        ClassID classIDKey = new ClassID(classID);
        ObjectStreamClass classFormat = formatMap.get(classIDKey);
        if (classFormat == null) {

            // Builds the format record key as the type byte followed by the ID bytes, the same
            // layout that putClassInfo writes.
            byte[] keyBytes = new byte[1 + classID.length];
            keyBytes[0] = REC_CLASS_FORMAT;
            System.arraycopy(classID, 0, keyBytes, 1, classID.length);
            
            byte data[] = loadData(keyBytes);
            // An ID with no stored format is reported as a missing class rather than returned as
            // null.
            if (data == null) {
                throw new ClassNotFoundException
                    ("Catalog class ID not found");
            }
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            classFormat = (ObjectStreamClass) ois.readObject();
            formatMap.put(classIDKey, classFormat);
        }
        return classFormat;
    }

    /**
     * Returns the cached info for the class name. On a miss it reads the stored info record. If
     * none exists, or the stored format's serialized bytes differ from the given format, a new ID
     * is allocated, so a changed class gets a fresh ID instead of reusing the old one.
     */
    private synchronized ClassInfo getClassInfo(ObjectStreamClass classFormat)
            throws IOException, ClassNotFoundException {

        /* First try to get info for an existing class. */
        String className = classFormat.getName();
        ClassInfo classInfo = classMap.get(className);
        if (classInfo == null) {
            /* Not in the map -- insert record if it does not exist. */
            byte[] nameBytes = className.getBytes("UTF-8");
            byte[] keyBytes = new byte[1 + nameBytes.length];
            keyBytes[0] = REC_CLASS_INFO;
            System.arraycopy(nameBytes, 0, keyBytes,
                            1, nameBytes.length);
            byte data[] = loadData(keyBytes);
            if (data == null) {
                classInfo = putClassInfo(className, keyBytes, classFormat);
            } else {
                classInfo = new ClassInfo(data);
                /* Check that the stored format matches. */
                ObjectStreamClass storedClassFormat =
                    getClassFormat(classInfo.getClassID());
                if (!areClassFormatsEqual(storedClassFormat, classFormat)) {
                    classInfo = putClassInfo(className, keyBytes, classFormat);
                }
                // The format is kept on the info object only in memory; it is transient and not
                // part of the stored data.
                classInfo.setClassFormat(classFormat);
                classMap.put(className, classInfo);
            }
        }
        return classInfo;
    }


    /**
     * Allocates the next ID, stores the format record under that ID and the info record under
     * classKey, then updates both caches.
     */
    private synchronized ClassInfo putClassInfo(String className,
                                                byte[] classKey,
                                                ObjectStreamClass classFormat)
        throws IOException {
        byte[] id;
        /* Get the next available class ID. */
        id = loadData(LAST_CLASS_ID_KEY);
        // With no counter stored yet, counting starts from a one-byte zero, so the first ID issued
        // is {1}.
        if (id == null) {
            id = new byte[1];
        }
        id = incrementID(id);
        
        // The counter is saved before the records that use it, so an ID is consumed even if a
        // later store fails.
        storeData(LAST_CLASS_ID_KEY, id);

        /* Key for format [RECORD TYPE BYTE] [ID BYTES] */
        byte[] keyBytes = new byte[1 + id.length];
        keyBytes[0] = REC_CLASS_FORMAT;
        System.arraycopy(id, 0, keyBytes, 1, id.length);

        /* Put new class format. */
        byte[] data = getObjectBytes(classFormat);
        storeData(keyBytes, data);

        /* Put new class info. */
        ClassInfo classInfo = new ClassInfo();
        classInfo.setClassID(id);
        data = classInfo.getData();
        storeData(classKey, data);
        /* Update the maps with the key object. */
        classInfo.setClassFormat(classFormat);
        classMap.put(className, classInfo);
        formatMap.put(new ClassID(id), classFormat);

        return classInfo;
    }


    /**
     * Treats the bytes as a big-endian two's-complement number and adds one. Example: {127}
     * becomes 128, whose minimal encoding is {0, -128}, so IDs grow in length as needed.
     */
    private static byte[] incrementID(byte[] key) {

        BigInteger id = new BigInteger(key);
        id = id.add(BigInteger.ONE);
        return id.toByteArray();
    }
    
    protected abstract byte[] loadData (byte[] key) throws IOException ;
    protected abstract void storeData(byte[] key, byte[] data)
    throws IOException;

    /**
     * ClassID wraps a byte[] and overrides equals() so the byte[] can be used
     * as a HashMap key.
     */
    private static class ClassID {

        private byte[] id;
        private int hash;

        ClassID(byte[] id) {
            this.id = id;
        }

        @Override
        public int hashCode() {
            int h = hash;
            if (h == 0) {
                byte[] b = id;
                int len = b.length;
                for (int i = 0; i < len;  i++) {
                    h = 31 * h + b[i++];
                }
                hash = h;
            }
            return h;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof ClassID) {
                ClassID other = (ClassID) o;
                int n = id.length;
                if (n == other.id.length) {
                    byte[] b1 = id;
                    byte[] b2 = other.id;
                    for (int i = 0; i < n; i++) {
                        if (b1[i] != b2[i]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }


    private static class ClassInfo implements Serializable{
        private byte[] classID;
        private transient ObjectStreamClass classFormat;

        ClassInfo() {}
        
        /**
         * Decodes the stored layout: the first byte is the ID length, followed by the ID bytes.
         */
        ClassInfo(byte[] data) {
            int len = (int) data[0];
            classID = new byte[len];
            System.arraycopy(data, 1, classID, 0, len);
        }
        
        /**
         * Encodes the inverse of the data constructor, for example ID {1} becomes {1, 1}.
         */
        byte[] getData(){
            byte[] data = new byte[1 + classID.length];
            data[0] = (byte) classID.length;
            System.arraycopy(classID, 0, data, 1, classID.length);
            return data;
        }

        void setClassID(byte[] classID) {
            this.classID = classID;
        }

        byte[] getClassID() {
            return classID;
        }

        ObjectStreamClass getClassFormat() {
            return classFormat;
        }

        void setClassFormat(ObjectStreamClass classFormat) {
            this.classFormat = classFormat;
        }
    }
    
    /**
     * Formats are compared by their Java serialization bytes; a failure to serialize counts as
     * unequal, which makes getClassInfo issue a new ID.
     */
    private static boolean areClassFormatsEqual(ObjectStreamClass format1, ObjectStreamClass format2){
        try {
            byte[] format1Bytes = getObjectBytes(format1);
            byte[] format2Bytes = getObjectBytes(format2);
            return Arrays.equals(format1Bytes, format2Bytes);
        } catch (IOException ex) {
           return false;
        }
    }
    
    private static byte[] getObjectBytes(Object o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(o);
        out.flush();
        return baos.toByteArray();
    }
}
