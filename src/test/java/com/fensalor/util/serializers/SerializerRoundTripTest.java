/*
 * Writes primitives, a UTF string, a byte slice, a null byte array and a map holding a bean that
 * refers to itself, then reads them back in the same order and compares. roundTrip runs once for
 * the JDK provider and once for Kryo, so both must handle the same sequence of calls.
 */
package com.fensalor.util.serializers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SerializerRoundTripTest {

    /**
     * self points back at the bean, so the test can check that the copy's self is the copy itself
     * and not a second object.
     */
    public static class Bean implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        List<Object> items = new ArrayList<Object>();
        Bean self;
    }

    private void roundTrip(String provider) throws Exception {
        Serializer serializer = SerializerFactory.getSerializer(provider);
        assertEquals(provider, serializer.getSerializeProvider());
        Bean bean = new Bean();
        bean.name = "session-1";
        bean.items.add(42L);
        bean.self = bean;
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("bean", bean);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutput out = serializer.serialize(bytes);
        out.writeBool(true);
        out.writeInt(-7);
        out.writeLong(1L << 40);
        out.writeDouble(2.5);
        out.writeUTF("\u4f1a\u8bdd");
        // Offset 1 and length 2 write only {8, 7}, which readBytes returns as a two-byte array;
        // the null written next reads back as null.
        out.writeBytes(new byte[] { 9, 8, 7, 6 }, 1, 2);
        out.writeBytes(null);
        out.writeObject(attrs);
        out.flush();

        ObjectInput in = serializer.deserialize(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(true, in.readBool());
        assertEquals(-7, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals(2.5, in.readDouble(), 0);
        assertEquals("\u4f1a\u8bdd", in.readUTF());
        assertArrayEquals(new byte[] { 8, 7 }, in.readBytes());
        assertNull(in.readBytes());
        // readObject takes the expected type, and reads follow the exact order of the writes.
        @SuppressWarnings("unchecked")
        Map<String, Object> read = in.readObject(Map.class);
        Bean copy = (Bean) read.get("bean");
        assertEquals("session-1", copy.name);
        assertEquals(42L, copy.items.get(0));
        assertSame(copy, copy.self);
    }

    @Test
    public void jdkRoundTrip() throws Exception {
        roundTrip(SerializerFactory.JDK);
    }

    @Test
    public void kryoRoundTrip() throws Exception {
        roundTrip(SerializerFactory.KRYO);
    }
}
