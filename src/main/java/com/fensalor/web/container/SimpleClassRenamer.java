/*
 * Works directly on the bytes of a compiled Java class, read once in the constructor. rename walks
 * the constant pool and rewrites each UTF-8 entry that equals the old internal name, or the old
 * name in "L...;" descriptor form, then copies every remaining byte unchanged. hasInnerClasses
 * walks the whole class file structure to find out whether a class-level InnerClasses attribute
 * with content is present. The static byte readers decode big-endian values at an offset, and
 * constantLenTable gives the fixed payload size of each constant-pool tag so entries can be
 * skipped.
 */
package com.fensalor.web.container;

import com.fensalor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

public class SimpleClassRenamer {
    // Constant Pool Tags

    private final static int CONSTANT_Class = 7;
    private final static int CONSTANT_Fieldref = 9;
    private final static int CONSTANT_Methodref = 10;
    private final static int CONSTANT_InterfaceMethodref = 11;
    private final static int CONSTANT_String = 8;
    private final static int CONSTANT_Integer = 3;
    private final static int CONSTANT_Float = 4;
    private final static int CONSTANT_Long = 5;
    private final static int CONSTANT_Double = 6;
    private final static int CONSTANT_NameAndType = 12;
    private final static int CONSTANT_Utf8 = 1;
    private final static int CONSTANT_MethodHandle = 15;
    private final static int CONSTANT_MethodType = 16;
    private final static int CONSTANT_InvokeDynamic = 18;

    /**
     * Holds the payload size that follows the tag byte for each fixed-size constant. Utf8 is
     * absent because its length is read from the entry, and any tag missing here makes both
     * walkers throw ClassFormatError.
     */
    private static Map<Integer, Integer> constantLenTable = Utils.newMap();

    private static Charset UTF_8 = Charset.forName("utf8");

    static {
	constantLenTable.put(CONSTANT_Class, 2);
	constantLenTable.put(CONSTANT_Fieldref, 4);
	constantLenTable.put(CONSTANT_Methodref, 4);
	constantLenTable.put(CONSTANT_InterfaceMethodref, 4);
	constantLenTable.put(CONSTANT_String, 2);
	constantLenTable.put(CONSTANT_Integer, 4);
	constantLenTable.put(CONSTANT_Float, 4);
	constantLenTable.put(CONSTANT_Long, 8);
	constantLenTable.put(CONSTANT_Double, 8);
	constantLenTable.put(CONSTANT_NameAndType, 4);
	constantLenTable.put(CONSTANT_MethodHandle, 3);
	constantLenTable.put(CONSTANT_MethodType, 2);
	constantLenTable.put(CONSTANT_InvokeDynamic, 4);
    }

    public final static int readUnsignedByte(byte in[]) {
    	return readUnsignedByte(in, 0);
    }

    public final static int readUnsignedByte(byte in[], int offset) {
        int ch;
    
        ch = in[offset];
        return (ch & 0xFF);
    }

    public final static int readUnsignedShort(byte in[]) {
    	return readUnsignedShort(in, 0);
    }

    /**
     * Big-endian, so bytes 0x01 0x02 give 258. The masks keep sign-extended bytes from going
     * negative.
     */
    public final static int readUnsignedShort(byte in[], int offset) {
        int ch1, ch2;
    
        ch1 = in[offset];
        ch1 = ch1 & 0xFF;
        ch2 = in[offset + 1];
        ch2 = ch2 & 0xFF;
        return (ch1 << 8) + (ch2 << 0);
    }

    public final static int readInt(byte in[]) {
    	return readInt(in, 0);
    }

    /**
     * Big-endian and signed: 0x00 0x00 0x01 0x00 gives 256, and a first byte of 0x80 or more gives
     * a negative result.
     */
    public final static int readInt(byte in[], int offset) {
        int ch1, ch2, ch3, ch4;
    
        ch1 = in[offset];
        ch1 = ch1 & 0xFF;
        ch2 = in[offset + 1];
        ch2 = ch2 & 0xFF;
        ch3 = in[offset + 2];
        ch3 = ch3 & 0xFF;
        ch4 = in[offset + 3];
        ch4 = ch4 & 0xFF;
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    public SimpleClassRenamer(InputStream in) throws IOException {
	oldClassBytes = readClass(in);
    }

    private static byte[] InnerClassesBytes = "InnerClasses".getBytes(UTF_8);

    private byte[] oldNameBytes;
    private byte[] newNameBytes;
    private int oldLen;
    private int newLen;

    /**
     * The same names wrapped as "L" + name + ";", the form a type takes inside a field descriptor.
     */
    private byte[] stdOldNameBytes;
    private byte[] stdNewNameBytes;

    /**
     * The class bytes are never modified, so each call starts again from the originals. The
     * replacement keeps the constant pool count, because entries are rewritten in place and only
     * their lengths change. For example, renaming "com/a/Foo" to "com/b/Bar2" turns an entry of
     * length 11, "Lcom/a/Foo;", into one of length 12. Only entries that equal a name exactly are
     * changed, so longer descriptors that contain the name are left as they were.
     */
    public byte[] rename(String oldName, String newName) throws IOException {
	oldNameBytes = oldName.getBytes(UTF_8);
	newNameBytes = newName.getBytes(UTF_8);

	stdOldNameBytes = ("L" + oldName + ";").getBytes(UTF_8);
	stdNewNameBytes = ("L" + newName + ";").getBytes(UTF_8);

	oldLen = oldNameBytes.length;
	newLen = newNameBytes.length;

	ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
	DataOutputStream out = new DataOutputStream(output);

	byte[] b = oldClassBytes;
	int index = 0;

	// Copies the 4-byte magic number and the two 2-byte version fields unchanged.
	out.write(b, 0, 8);
	index += 8;

	int constant_pool_count = readUnsignedShort(b, index);

	out.write(b, index, 2);

	index += 2;

	boolean name1replaced = false;
	boolean name2replaced = false;

	// Pool indices start at 1. Once both forms have been replaced the loop stops, and the final
	// write copies the rest of the pool and the class body unchanged.
	for (int i = 1; i < constant_pool_count; i++) {
	    if (name1replaced && name2replaced)
	        break;

	    int tag = readUnsignedByte(b, index);
	    out.write(tag);

	    boolean iJump = false;
	    Integer len;

	    index += 1;

	    if (tag == CONSTANT_Utf8) {
	    	len = readUnsignedShort(b, index);
	    	index += 2;
	    } else {
		len = constantLenTable.get(tag);
		// Long and Double constants take two pool slots, so the counter skips one extra index
		// after them.
		if (tag == CONSTANT_Long || tag == CONSTANT_Double)
		    iJump = true;
	    }

	    if (len == null)
		throw new ClassFormatError("Unknown Constant Type: " + tag + " in cp_info[" + i + "].");

	    // Rejects an entry that would run past the buffer, keeping room for the trailing attribute
	    // count.
	    if (index + len >= b.length - 1) // Minus 1 for the last attribute_count
		throw new ClassFormatError("Constant pool cp_info[" + i + "](tag type: " + tag + ") uncomplete");

	    if (tag == CONSTANT_Utf8) {
	        byte[] info = new byte[len];
		System.arraycopy(b, index, info, 0, len);

	        // Comparing lengths first means Arrays.equals runs only on entries that could match.
	        if (len == oldLen) {
	            if (Arrays.equals(info, oldNameBytes)) {
		        out.writeShort(newLen);
		        out.write(newNameBytes);
		        name1replaced = true;
		    } else {
	                out.writeShort(len);
		        out.write(info);
		    }
		} else if (len == oldLen + 2) {
		    if (Arrays.equals(info, stdOldNameBytes)) {
		        out.writeShort(newLen + 2);
		        out.write(stdNewNameBytes);
		        name2replaced = true;
		    } else {
	                out.writeShort(len);
		        out.write(info);
		    }
		} else {
	            out.writeShort(len);
		    out.write(info);
		}
	    } else {
		out.write(b, index, len);
	    }

	    index += len;

	    if (iJump)
	        i += 1;
	}

	// Copies everything after the last pool entry that was processed.
	out.write(b, index, b.length - index);

	out.close();

	return output.toByteArray();
    }

    /**
     * Starts with a buffer the size of is.available() and grows it by 1000 bytes whenever it
     * fills, then trims it to the bytes read at end of stream. With available() at 0, the first
     * read asks for zero bytes and the buffer grows to 1000.
     */
    public static byte[] readClass(InputStream is) throws IOException {
	if (is == null) {
            throw new IOException("Class not found");
	}
	int n;
	byte[] b = new byte[is.available()];
	int len = 0;
	while (true) {
	    n = is.read(b, len, b.length - len);
	    if (n == -1) {
		if (len < b.length) {
		    byte[] c = new byte[len];
		    System.arraycopy(b, 0, c, 0, len);
		    b = c;
		}
		return b;
	    }
	    len += n;
	    if (len == b.length) {
		byte[] c = new byte[b.length + 1000];
		System.arraycopy(b, 0, c, 0, len);
		b = c;
	    }
	}
    }

    private byte[] oldClassBytes;

    /**
     * Records the pool index of a Utf8 entry spelled "InnerClasses", then skips the access flags,
     * interfaces, fields and methods to reach the class attributes. If no such entry exists the
     * index stays 0, a value no pool entry gets because indices start at 1. Running off the end of
     * the array is turned into a ClassFormatError.
     */
    public boolean hasInnerClasses() {
	try {
            int InnerClasses_CP_index = 0;
	    byte[] b = oldClassBytes;
            int index = 0;

            index += 8;

            int constant_pool_count = readUnsignedShort(b, index);

            index += 2;

            for (int i = 1; i < constant_pool_count; i++) {
		boolean iJump = false;
            	int tag = readUnsignedByte(b, index++);
		Integer len;

            	if (tag == CONSTANT_Utf8) {
                    len = readUnsignedShort(b, index);
                    index += 2;
		    if (len == InnerClassesBytes.length) {
			boolean eq = true;
			for (int j = 0; j < len; j++) {
			    if (InnerClassesBytes[j] != b[index + j]) {
				eq = false;
				break;
			    }
			}
			if (eq)
			    InnerClasses_CP_index = i;
		    }
            	} else {
                    len = constantLenTable.get(tag);
		    if (tag == CONSTANT_Long || tag == CONSTANT_Double)
			iJump = true;
		}

		if (len == null)
		    throw new ClassFormatError("Unknown Constant Type: " + tag + " in cp_info[" + i + "].");

            	index += len;

                // Here the bound is checked after advancing past the entry, unlike in rename.
                if (index >= b.length - 1) // Minus 1 for the last attribute_count
                    throw new ClassFormatError("Constant pool cp_info[" + i + "](tag type: " + tag + ") uncomplete");

		if (iJump)
		    i += 1;
	    }

            // access_flags, this_class, super_class

            index += 6;

            int interfaces_count = readUnsignedShort(b, index);

            index += 2;

            index += 2 * interfaces_count;

            // fields

            int fields_count = readUnsignedShort(b, index);

            index += 2;

            for (int i = 0; i < fields_count; i++) {
                // access_flags, name_index, descriptor_index

                index += 6;

		index = skipAttributes(b, index);
	    }

            // methods

            int methods_count = readUnsignedShort(b, index);

            index += 2;

            for (int i = 0; i < methods_count; i++) {
                // access_flags, name_index, descriptor_index

                index += 6;

		index = skipAttributes(b, index);
	    }

	    // Class attributes

            int attributes_count = readUnsignedShort(b, index);

            index += 2;

	    for (int i = 0; i < attributes_count; i++) {
		// attribute_name_index

		int attribute_name_index = readUnsignedShort(b, index);

		index += 2;

		int attribute_length = readInt(b, index);

		// Only an attribute with a non-zero length counts as present.
		if (attribute_name_index == InnerClasses_CP_index && attribute_length > 0)
		    return true;

		index += 4 + attribute_length;
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new ClassFormatError();
	}

	return false;
    }

    /**
     * Each attribute is a 2-byte name index, a 4-byte length and that many bytes. Returns the
     * index just past the table.
     */
    private int skipAttributes(byte[] b, int index) {
	int attributes_count = readUnsignedShort(b, index);

        index += 2;

	for (int i = 0; i < attributes_count; i++) {
	    // attribute_name_index

	    index += 2;

	    int attribute_length = readInt(b, index);

	    index += 4 + attribute_length;
	}

	return index;
    }

}
