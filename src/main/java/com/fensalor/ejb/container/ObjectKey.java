package com.fensalor.ejb.container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A <code>ObjectKey</code> is a key used to identify a unique EJB object.
 *
 * <p>
 * It is simply an array of bytes.
 */
public final class ObjectKey implements Serializable,Cloneable {

    /** An EJB object key representing a remote interface. */
    public static final byte OID_REMOTE         = (byte) 0xA1;

    /** An EJB object key representing a business component interface */
    public static final byte OID_BUSINESS       = (byte) 0xA2;

    private byte[]      oid;
    /**
     * Zero means the hash is not computed yet. A key whose real hash is 0 is recomputed on every
     * call.
     */
    private transient int               hash = 0;
    private transient Container         container;

    /**
     * Constructs an empty, invalid ObjectKey object.
     */
    public ObjectKey () {
        oid = new byte[0];      // invalid oid
    }

    /**
     * Constructs a ObjectKey object from the given byte array.
     *
     * @param id The OID byte array
     */
    public ObjectKey (byte[] id) {
        // The array is kept, not copied. Changing it after the key is used in a hash table breaks
        // lookups, because the hash is cached.
        oid = id;
    }

    /**
     * Constructs a ObjectKey object from the specified array of bytes.
     *
     * @param buf Source buffer
     * @param offset Starting position in buffer
     * @param len The number of significant bytes in the buf
     */
    public ObjectKey (byte[] buf, int offset, int len) {
        oid = new byte[len];
        System.arraycopy(buf,offset,oid,0,len);
    }

    /**
     * The container takes part in equals and hashCode, so the same bytes under different
     * containers give different keys.
     */
    public ObjectKey (byte[] oid, Container container) {
        this.oid = oid;
        this.container = container;
    }

    /**
     * Gets the byte array which specifies the receiver.
     *
     * @return The byte arry which specifies the receiver.
     */
    public byte[] getBytes() { return oid; }

    /**
     * Compares this object with the specified object for equality.
     *
     * <p>
     * This will examine the container field to determine
     * this.
     *
     * @param other The reference object with which to compare.
     * @return <code>true</code> if the object is the same as the obj
     *   argument; <code>false</code> otherwise.
     */
    public boolean equals (Object other) {
        if (this == other) return true;
        if (!(other instanceof ObjectKey)) return false;

        ObjectKey that = (ObjectKey)other;
        // Containers are compared by identity. The container is transient, so a deserialized key
        // has a null container and equals only other keys with a null container.
        if (this.container != that.container) return false;

        int n = this.oid.length;
        if (n != that.oid.length) return false;
        byte[] b1 = this.oid;
        byte[] b2 = that.oid;
        for (int i = 0; i < n; i++) {
            if (b1[i] != b2[i]) return false;
        }
        return true;
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return A hash code value for the object.
     */
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            for (int i = 0, size = oid.length; i < size; i++) {
                h = 31*h + (oid[i] & 0xFF);
            }
            // identityHashCode(null) is 0, so a key without a container hashes on its bytes alone.
            h += System.identityHashCode(container);
            hash = h;
        }
        return h;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return A string representation of this object.
     */
    public String toString() { return new String(oid); }

    /**
     * Returns a clone of this object.
     */
    public Object clone() {
        try {
            // Shallow clone: the copy shares the oid array and the cached hash.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new Error("clone failed");
        }
    }

    //
    // Serialization support
    // ---------------------------------------------------------------------
    //

    private void writeObject (ObjectOutputStream out)
            throws IOException
    {
        // The length goes out as 16 bits, so only lengths from 0 to 65535 read back as written.
        out.writeShort(oid.length);
        out.write(oid);
    }

    private void readObject (ObjectInputStream in)
            throws IOException
    {
        // Only the bytes are restored. The hash restarts at 0 and the container stays null.
        int len = in.readUnsignedShort();
        this.oid = new byte[len];
        in.readFully(oid);
    }
}
