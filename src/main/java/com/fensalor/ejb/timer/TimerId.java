/*
 * Identifies a timer by a newly created Uuid. Equality, hash code and text all come from that
 * Uuid, so ids work as map keys and their bytes as store keys. write and read give a binary form
 * through DataOutput and DataInput.
 */
package com.fensalor.ejb.timer;

import com.fensalor.util.Uuid;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * 定时器标识Id.
 *
 * <p>定时器标识唯一的标识出定时器.
 */

final class TimerId implements Serializable {

    private Uuid id;

    /**
     * 产生一个新的TimerId对象.
     */
    public TimerId() {
        id = Uuid.create();
    }

    /**
     * Equal exactly when the Uuids are equal; hashCode follows the same value, as the service's
     * map lookups require.
     */
    public boolean equals(Object o) {
        if (o instanceof TimerId) {
            TimerId other = (TimerId)o;
            return id.equals(other.id);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id.toString();
    }

    /**
     * 将定时器的标识转换为byte数组类型.
     */
    public byte[] toByteArray() {
        return id.toByteArray();
    }

    /**
     * 写入定时器的标识到输出流.
     *
     * @param out 输出流
     */
    public void write(DataOutput out) throws IOException {
        id.write(out);
    }

    /**
     * 从输入流读取二进制的标识.
     *
     * @param in 输入流
     */
    public static TimerId read(DataInput in) throws IOException {
        return new TimerId(in);
    }

    private TimerId(DataInput in) throws IOException {
        id = Uuid.read(in);
    }
}
