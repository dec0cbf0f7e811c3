/*
 * Wraps object-id bytes so they can serve as map keys: two keys are equal when their bytes match,
 * and the hash is computed from the bytes on first use and then cached. Keys built from strings
 * are stored and shown as UTF-8.
 */
package com.fensalor.naming.ins;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.omg.CORBA.INTERNAL;

/**
 * 用于标识服务器对象的键(key)。按字节内容比较，并缓存 hashCode() 的结果。
 */
final
class ObjectKey implements Serializable {
    private byte[] oid; //对象 id
    /**
     * Transient, so a deserialized key starts at 0 and computes its hash again.
     */
    private transient int hash = 0; //如果没有 hashcode，则为 0

    /**
     * The array is stored as given, so it must not change while the key sits in a map.
     */
    ObjectKey(byte[] oid) {
        this.oid = oid;
    }

    ObjectKey(String key) {
        try {
            this.oid = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new INTERNAL();
        }
    }

    public byte[] getBytes() {
        return oid;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // 查看是否拥有相同的 key
        if (obj instanceof ObjectKey) {
            ObjectKey other = (ObjectKey)obj;
            return Arrays.equals(this.oid, other.oid);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int h = hash;
        if (h == 0) {
            // 计算 hashcode
            for (int i = 0, len = oid.length; i < len; i++) {
                // Bytes are read unsigned; for example, bytes 0x01, 0xFF give 31*1+255 = 286. A
                // hash that works out to 0 is not kept and is computed again on each call.
                h = 31*h + (oid[i] & 0xff); 
            }
            hash = h;
        }
        return h;
    }

    public String toString() {
        try {
            return new String(oid, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new INTERNAL();
        }
    }
}
