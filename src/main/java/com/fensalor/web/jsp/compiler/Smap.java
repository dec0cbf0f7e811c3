/*
 * Keeps an ordered list of line-mapping entries between generated Java lines and JSP input lines,
 * renders it as SMAP text, and stores that text in a class file's SourceDebugExtension attribute
 * or reads it back out. Writing rebuilds the class file in memory. The class file is copied
 * structure by structure, an existing attribute with that name is dropped, a new one is appended,
 * and the constant-pool and attribute counts are patched afterwards. Reading walks the same
 * structures without copying, then parseSmap turns the text back into entries. Lookups from an
 * output line to a JSP location scan the entries in list order.
 */
package com.fensalor.web.jsp.compiler;

import com.fensalor.util.Utils;
import com.fensalor.web.jsp.util.Location;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Source map (JSR-45 SMAP) between generated Java lines and the original
 * JSP input lines.
 *
 * The information in this class is what is used to generate the
 * SourceDebugExtension attribute that is stored in the class file.
 *
 * The generated SourceDebugExtension attribute has these parts:
 * <ul>
 * <li>The header contains the output file name and the default
 * stratum id.</li>
 * <li>The file section gives all the file names and ids that are used in
 * the next section.</li>
 * <li>The line section gives the mapping from the line numbers in the
 * original input files to the line numbers in the generated Java
 * source.</li>
 * <li>The footer marks the end of the section.</li>
 * </ul>
 *
 * It will look something like:
 * <pre>
 * SMAP
 * myService1.java
 * JSP
 * *S JSP
 * *F
 * + 0 myService1.jsp
 * myService1.jsp
 * *L
 * 1:1
 * 2:2
 * 3:8,2
 * 5:10
 * *E
 * </pre>
 */
public class Smap {
    /**
     * One line-section entry: repeatCount consecutive input lines starting at inputStartLine, each
     * covering outputLineIncrement output lines starting at outputStartLine; innerClass selects
     * which class file the entry is written to, with null meaning the top-level class.
     */
    public static class LineInfo {
        public final String fileName;
        public final String innerClass;
        public final int inputStartLine;
        public final int repeatCount;
        public final int outputStartLine;
        public final int outputLineIncrement;

        LineInfo(String fileName, String innerClass, int inputStartLine, int repeatCount, 
                int outputStartLine, int outputLineIncrement) {
            this.fileName = fileName;
            this.innerClass = innerClass;
            this.inputStartLine = inputStartLine;
            this.repeatCount = repeatCount;
            this.outputStartLine = outputStartLine;
            this.outputLineIncrement = outputLineIncrement;
        }
    }

    // JVM constant pool tags
    private static final int CONSTANT_Utf8 = 1;
    private static final int CONSTANT_Integer = 3;
    private static final int CONSTANT_Float = 4;
    private static final int CONSTANT_Long = 5;
    private static final int CONSTANT_Double = 6;
    private static final int CONSTANT_Class = 7;
    private static final int CONSTANT_String = 8;
    private static final int CONSTANT_Fieldref = 9;
    private static final int CONSTANT_Methodref = 10;
    private static final int CONSTANT_InterfaceMethodref = 11;
    private static final int CONSTANT_NameAndType = 12;
    private static final int CONSTANT_MethodHandle = 15;
    private static final int CONSTANT_MethodType = 16;
    private static final int CONSTANT_Dynamic = 17;
    private static final int CONSTANT_InvokeDynamic = 18;
    private static final int CONSTANT_Module = 19;
    private static final int CONSTANT_Package = 20;

    private String outputFileName;
    private String defaultStratum = "JSP";
    /**
     * Entries in insertion order until createSmap sorts this list in place by output start line.
     */
    private List<LineInfo> lineMap = Utils.newList();
    /**
     * Attribute name looked up in, and if needed added to, the class file constant pool.
     */
    private static final String SDE_NAME = "SourceDebugExtension";

    public String getOutputFileName() {
        return outputFileName;
    }

    /**
     * Sets the output file name portion that will go into this SMAP.
     * This will typically be a .java file name.
     */
    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public String getDefaultStratum() {
        return defaultStratum;
    }

    /**
     * Sets the default stratum id that will go into this SMAP.
     * Typically it will be "JSP".
     */
    public void setDefaultStratum(String defaultStratum) {
        this.defaultStratum = defaultStratum;
    }

    public List<LineInfo> getLineMap() {
        // Read-only view over the live list, so later additions or sorting show through it.
        return Collections.unmodifiableList(lineMap);
    }

    /**
     * Adds an entry to the line section.
     */
    public void addLineInfo(
            String fileName,
            String innerClass,
            int inputStartLine, 
            int repeatCount,
            int outputStartLine, 
            int outputLineIncrement)
    {
        LineInfo line = new LineInfo(fileName, innerClass,
                inputStartLine, repeatCount,
                outputStartLine, outputLineIncrement);
        // No merging or duplicate checks happen here; overlapping entries are kept as given and
        // findInputLine returns the first match in list order.
        lineMap.add(line);
    }

    /**
     * Finds the corresponding input line for the specified output line.
     */
    public Location findInputLine(int outputLine) {
        for (LineInfo li: lineMap) {
            int outputStartLine = li.outputStartLine;
            int outputEndLine = li.outputStartLine + li.repeatCount * li.outputLineIncrement;
            if (outputLine >= outputStartLine && outputLine < outputEndLine) {
                int offset = (outputLine - li.outputStartLine) / li.outputLineIncrement;
                return new Location(li.fileName, li.inputStartLine + offset);
            }
        }
        // Null when no entry covers the line.
        return null;
    }

    /**
     * Creates the UTF-8 encoded SMAP for the given inner class, or
     * returns null if there are no lines for it.
     */
    public byte[] createSmap(String innerClass) {
        List<String> files = Utils.newList();

        StringBuffer lines = new StringBuffer();
        // Starts at 0 so the first file, which always gets id 0, is written without a '#' marker;
        // later entries add '#id' only when the file changes, and readers carry the last file id
        // forward.
        int lastFileID = 0;
        int lineCount = 0;
        Comparator<LineInfo> comp = new Comparator<LineInfo>() {
            public int compare(LineInfo x, LineInfo y) {
                return x.outputStartLine - y.outputStartLine;
            }
        };
        // Sorting changes the order of lineMap itself, so later calls to findInputLine and
        // getLineMap see entries by output start line.
        Collections.sort(lineMap, comp);
        for (LineInfo line: lineMap) {
            // Keeps only entries for the requested class: a null argument matches entries with a
            // null inner class, otherwise the names must be equal.
            if ((innerClass == null && line.innerClass != null) || 
                (innerClass != null && !innerClass.equals(line.innerClass)))
                continue;

            String file = line.fileName;
            // File ids are list positions in order of first appearance among the kept entries, so
            // files used only by other inner classes get no id.
            int fileID = files.indexOf(file);
            if (fileID == -1) {
                files.add(file);
                fileID = files.size() - 1; // id of the newly added file
            }
            lines.append(line.inputStartLine);
            // For example, input 5 in file 1 with repeat 3, output 20 and increment 2 becomes
            // "5#1,3:20,2"; a following entry in the same file omits "#1".
            if (fileID != lastFileID) {
                lines.append('#').append(fileID);
                lastFileID = fileID;
            }
            // A repeat count or increment of 1 is left out because it is the default a reader
            // assumes.
            if (line.repeatCount > 1)
                lines.append(',').append(line.repeatCount);
            lines.append(':').append(line.outputStartLine);
            if (line.outputLineIncrement > 1)
                lines.append(',').append(line.outputLineIncrement);
            lines.append('\n');
            ++lineCount;
        }
        // With no matching entries no SMAP is produced, and writeSmap then leaves the class file
        // untouched.
        if (lineCount == 0)
            return null;
        StringBuffer smap = new StringBuffer();
        smap.append("SMAP\n");
        smap.append(outputFileName).append('\n');
        smap.append(defaultStratum).append('\n');
        smap.append("*S ").append(defaultStratum).append('\n');
        smap.append("*F\n");
        for (int i = 0; i < files.size(); ++i) {
            String file = files.get(i);
            // The "+" form gives the short name after the last '/' on the id line and the full
            // path on the line after it; "a/b/x.jsp" yields "x.jsp".
            String fileName = file.substring(file.lastIndexOf('/') + 1);
            smap.append("+ ").append(i).append(' ').append(fileName).append('\n')
                .append(file).append('\n');
        }
        smap.append("*L\n");
        smap.append(lines.toString());
        smap.append("*E\n");
        try {
            return smap.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            // will not happen
            throw new InternalError();
        }
    }

    /**
     * Write the SMAP into the specified class file.
     */
    public void writeSmap(File classFile, String innerClass)
        throws IOException
    {
        byte[] smap = createSmap(innerClass);
        if (smap != null)
            writeSourceDebugExtension(classFile, smap);
    }

    /**
     * Replaces the class file's contents with a copy that carries the given bytes as its
     * SourceDebugExtension attribute.
     */
    public static void writeSourceDebugExtension(File classFile, byte[] smap) throws IOException {
        if (!classFile.exists())
            throw new FileNotFoundException(classFile.toString());
        // The whole file is read into one array whose size is the file length, since the
        // constant-pool and attribute counts near the front are patched only after the end is
        // known.
        int len = (int) classFile.length();
        byte[] bcode = new byte[len];
        OutputStream out = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(classFile);
            in.read(bcode);
            in.close();

            // The input is closed before the same path is opened for writing; the finally block
            // closes it again.
            bcode = addSmap(bcode, smap);

            out = new FileOutputStream(classFile);
            out.write(bcode);
        }
        finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * Copies the class file section by section and returns the new bytes: constant pool plus the
     * attribute name if absent, then the class attributes without any old SourceDebugExtension,
     * then the new one appended.
     */
    private static byte[] addSmap(byte[] bcode, byte[] smap)
        throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bcode));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        copy(in, out, 8); // includes magic, a minor and a major version

        // write CONSTANT_Utf8 string for SDE_NAME,
        // reusing any entry if one is present.
        int cpPos = bout.size();
        // Position of constant_pool_count in the output, remembered so it can be rewritten once it
        // is known whether an entry was added.
        int cpCount = in.readUnsignedShort();
        out.writeShort(cpCount);
        int sdeIndex = copyConstantPool(in, out, cpCount);
        if (sdeIndex < 0) {
            writeUtf8(out, SDE_NAME);
            // The new entry is appended after the last pool slot, so its index is the old count.
            // With a count of 20 (slots 1 to 19) the name gets index 20 and the count becomes 21.
            sdeIndex = cpCount++;
        }

        // Interfaces, fields and methods are copied unchanged only to reach the class-level
        // attribute table that follows them.
        copy(in, out, 6); // access_flags, this_class and super_class

        // copy interfaces
        copyInterfaces(in, out);

        copyMembers(in, out); // copy fields
        copyMembers(in, out); // copy methods

        // copy/add attributes
        int atPos = bout.size();
        int atCount = in.readUnsignedShort();
        out.writeShort(atCount);
        // If an existing attribute was dropped, the appended one takes its place and the count is
        // unchanged; otherwise there is one more attribute.
        if (!copyAttributes(in, out, atCount, sdeIndex)) {
            atCount++;
        }
        // The appended attribute is always last: its name index, its 4-byte length, then the SMAP
        // bytes.
        out.writeShort(sdeIndex);
        out.writeInt(smap.length);
        out.write(smap);

        // update constant pool count and attribute count
        byte[] output = bout.toByteArray();
        // The counts are big-endian unsigned shorts, so the high byte goes first and the low byte
        // second.
        output[cpPos] = (byte)(cpCount >> 8);
        output[cpPos+1] = (byte)cpCount;
        output[atPos] = (byte)(atCount >> 8);
        output[atPos+1] = (byte)atCount;
        return output;
    }

    /**
     * Copies count-1 pool entries and returns the index of the last UTF-8 entry equal to SDE_NAME,
     * or -1. Any unknown tag stops the copy with an IOException, because its size cannot be known.
     */
    private static int copyConstantPool(DataInputStream in, DataOutputStream out, int count)
        throws IOException
    {
        int sdeIndex = -1;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
            case CONSTANT_Utf8:
                int len = in.readUnsignedShort();
                out.writeShort(len);
                byte[] utf8 = new byte[len];
                in.readFully(utf8);
                out.write(utf8);
                String str = new String(utf8, "UTF-8");
                // A later match overwrites an earlier one, so the highest matching index wins.
                if (str.equals(SDE_NAME))
                    sdeIndex = i;
                break;
            // Each of these tags is followed by a single two-byte index.
            case CONSTANT_Class: case CONSTANT_String:
            case CONSTANT_MethodType: case CONSTANT_Module: case CONSTANT_Package:
                out.writeShort(in.readUnsignedShort());
                break;
            // A one-byte reference kind and a two-byte reference index.
            case CONSTANT_MethodHandle:
                copy(in, out, 3);
                break;
            // Four bytes each: an int or float value, or two two-byte indexes.
            case CONSTANT_Float: case CONSTANT_Fieldref:
            case CONSTANT_Methodref: case CONSTANT_InterfaceMethodref:
            case CONSTANT_Integer: case CONSTANT_NameAndType:
            case CONSTANT_Dynamic: case CONSTANT_InvokeDynamic:
                out.writeInt(in.readInt());
                break;
            case CONSTANT_Long: case CONSTANT_Double:
                // Long and double entries take two pool slots, so the next index is skipped;
                // without this every later index, including sdeIndex, would be off by one.
                i++;
                out.writeLong(in.readLong());
                break;
            default:
                throw new IOException("unexpected tag: " + tag);
            }
        }
        return sdeIndex;
    }

    private static void copyInterfaces(DataInputStream in, DataOutputStream out)
        throws IOException
    {
        int count = in.readUnsignedShort();
        out.writeShort(count);
        copy(in, out, count * 2); // interfaces
    }

    private static void copyMembers(DataInputStream in, DataOutputStream out)
        throws IOException
    {
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            copy(in, out, 6); // access_flags, name_index and descriptor_index 
            int atCount = in.readUnsignedShort();
            out.writeShort(atCount);
            // Index 0 never names a constant-pool entry, so every field and method attribute is
            // copied as it is.
            copyAttributes(in, out, atCount, 0);
        }
    }

    /**
     * Copies count attributes except those named by sdeIndex, which are read and discarded;
     * returns whether any was dropped.
     */
    private static boolean copyAttributes(DataInputStream in, DataOutputStream out, int count, int sdeIndex)
        throws IOException
    {
        boolean sdeFound = false;
        for (int i = 0; i < count; i++) {
            int nameIndex = in.readUnsignedShort();
            // The length and body of the omitted attribute are read past, so the copy stays in
            // step.
            if (nameIndex == sdeIndex) {
                sdeFound = true;
                in.readFully(new byte[in.readInt()]);
            }
            else {
                out.writeShort(nameIndex);
                int len = in.readInt();
                out.writeInt(len);
                copy(in, out, len);
            }
        }
        return sdeFound;
    }

    /**
     * Byte-by-byte copy; a count of zero or less copies nothing.
     */
    private static void copy(DataInputStream in, DataOutputStream out, int count)
        throws IOException
    {
        while (--count >= 0) {
            out.writeByte(in.readUnsignedByte());
        }
    }

    /**
     * Writes a complete CONSTANT_Utf8 pool entry: tag, two-byte length, bytes.
     */
    private static void writeUtf8(DataOutputStream out, String str)
        throws IOException
    {
        byte[] utf8 = str.getBytes("UTF-8");
        out.writeByte(CONSTANT_Utf8);
        out.writeShort(utf8.length);
        out.write(utf8);
    }

    /**
     * Reads a SMAP from a class file.
     */
    public static Smap readSmap(File classFile) throws IOException {
        // The stream is closed here even though the inner read also closes it; a failure to open
        // propagates as an exception.
        FileInputStream ins = new FileInputStream(classFile);
        try {
            return readSmap(ins);
        }
        finally {
            ins.close();
        }
    }

    public static byte[] readSourceDebugExtension(File classFile) throws IOException {
        FileInputStream ins = new FileInputStream(classFile);
        try {
            return readSourceDebugExtension(ins);
        }
        finally {
            ins.close();
        }
    }

    /**
     * Reads a smap from the specified input stream.
     */
    public static Smap readSmap(InputStream stream) throws IOException {
        // Null means either that the class has no SourceDebugExtension or that parsing failed.
        byte[] bytes = readSourceDebugExtension(stream);
        if (bytes == null)
            return null;
        return parseSmap(bytes);
    }

    /**
     * Returns the raw attribute body or null; only the class-level attribute table is searched,
     * because field and method attributes are skipped whole.
     */
    public static byte[] readSourceDebugExtension(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            skip(in, 8); // skip magic, minor version and major version
            int sdeIndex = readConstantPool(in);
            // Without the name in the constant pool no attribute can carry it, so the rest of the
            // file is not read.
            if (sdeIndex < 0)
                return null;
            skip(in, 6); // skip access_flags, this_class and super_class
            skipInterfaces(in);
            skipMembers(in); // skip fields
            skipMembers(in); // skip methods
            return readSDEAttribute(in, sdeIndex);
        }
        finally {
            in.close();
        }
    }

    /**
     * Reads the constant pool with the same layout rules as copyConstantPool but discards it,
     * returning the last index whose UTF-8 text is SDE_NAME, or -1.
     */
    private static int readConstantPool(DataInputStream in) throws IOException {
        int sdeIndex = -1;
        for (int i = 1, count = in.readUnsignedShort(); i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
            case CONSTANT_Utf8:
                int len = in.readUnsignedShort();
                byte[] utf8 = new byte[len];
                in.readFully(utf8);
                String str = new String(utf8, "UTF-8");
                if (str.equals(SDE_NAME))
                    sdeIndex = i;
                break;
            case CONSTANT_Class: case CONSTANT_String:
            case CONSTANT_MethodType: case CONSTANT_Module: case CONSTANT_Package:
                in.readUnsignedShort();
                break;
            case CONSTANT_MethodHandle:
                skip(in, 3);
                break;
            case CONSTANT_Float: case CONSTANT_Fieldref:
            case CONSTANT_Methodref: case CONSTANT_InterfaceMethodref:
            case CONSTANT_Integer: case CONSTANT_NameAndType:
            case CONSTANT_Dynamic: case CONSTANT_InvokeDynamic:
                in.readInt();
                break;
            case CONSTANT_Long: case CONSTANT_Double:
                in.readLong();
                // Long and double take two slots, as in the copying version.
                i++;
                break;
            default:
                throw new IOException("unexpected tag: " + tag);
            }
        }
        return sdeIndex;
    }

    private static void skipInterfaces(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        skip(in, count * 2);
    }

    /**
     * Each member is two-byte access flags, name index and descriptor index, followed by an
     * attribute table whose length fields allow it to be skipped.
     */
    private static void skipMembers(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            skip(in, 6); // access_flags, name_index, descriptor_index
            skipAttributes(in);
        }
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            in.readUnsignedShort(); // attribute_name_index
            int len = in.readInt();
            skip(in, len); // info
        }
    }

    /**
     * Returns the body of the last class attribute with the given name index, or null if there is
     * none.
     */
    private static byte[] readSDEAttribute(DataInputStream in, int sdeIndex)
        throws IOException
    {
        byte[] smap = null;
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int nameIndex = in.readUnsignedShort();
            int len = in.readInt();
            if (nameIndex == sdeIndex) {
                smap = new byte[len];
                in.readFully(smap);
            }
            else {
                skip(in, len);
            }
        }
        return smap;
    }

    /**
     * Reads and drops len bytes one at a time; a negative or zero length skips nothing.
     */
    private static void skip(InputStream in, int len) throws IOException {
        while (--len >= 0) in.read();
    }

    /**
     * Convert smap spec into a smap.
     */
    public static Smap parseSmap(byte[] spec) {
        // Any format mismatch returns null, and any exception here returns null too, including
        // parse errors, a missing line, or the null pointer raised by readFileMap when the text
        // ends before "*L".
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(spec), "UTF-8"));
            String line = readLine(in);
            if (!line.equals("SMAP"))
                return null;
            Smap smap = new Smap();
            smap.setOutputFileName(readLine(in));
            smap.setDefaultStratum(readLine(in));
            // The stratum section line is consumed without being checked.
            in.readLine(); // skip *S
            // Null signals a malformed file section, which aborts the parse.
            Map<Integer, String> fileMap = readFileMap(in);
            if (fileMap == null)
                return null;
            if (!readLineMap(smap, in, fileMap))
                return null;
            return smap;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads entries after "*F" up to the next line starting with '*', which must be "*L". Each
     * entry is either "+ id name" followed by a path line, which is the value stored, or "id
     * name".
     */
    private static Map<Integer, String> readFileMap(BufferedReader in) throws IOException {
        String line = readLine(in);
        if (!line.equals("*F"))
            return null;
        Map<Integer, String> fileMap = Utils.newMap();
        // If the text ends here, line is null and the check after the loop throws, which parseSmap
        // turns into a null result.
        while ((line = in.readLine()) != null) {
            if (line.startsWith("*"))
                break;
            int fileID;
            String fileName;
            if (line.startsWith("+")) {
                String[] toks = line.split(" ");
                fileID = Integer.parseInt(toks[1]);
                fileName = readLine(in);
            }
            else {
                String[] toks = line.split(" ");
                fileID = Integer.parseInt(toks[0]);
                fileName = toks[1];
            }
            fileMap.put(fileID, fileName);
        }
        // The loop stops at any '*' line, so a section other than the line section here is
        // rejected.
        if (!line.equals("*L"))
            return null;
        return fileMap;
    }

    /**
     * Parses "input[#file][,repeat]:output[,increment]" lines until a '*' line or the end of the
     * text. Every entry is added with a null inner class, and false is returned on a missing colon
     * or an unknown file id.
     */
    private static boolean readLineMap(Smap smap, BufferedReader in, Map<Integer, String> fileMap)
        throws IOException
    {
        String line;
        // The file id is carried over from line to line and changes only when a '#' appears,
        // matching how createSmap writes it; it starts at 0.
        int fileID = 0;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("*"))
                break;
            int inputLineStart;
            int repeatCount = 1;
            int outputLineStart;
            int outputLineIncrement = 1;
            int colon = line.indexOf(':');
            if (colon == -1)
                return false;
            String inputLineInfo = line.substring(0, colon);
            String outputLineInfo = line.substring(colon + 1);
            int pos1 = inputLineInfo.indexOf('#');
            int pos2 = inputLineInfo.indexOf(',');
            // "5#1,3" gives input start 5, file 1, repeat 3. The '#' is expected before the ','.
            if (pos1 != -1) {
                if (pos2 != -1) {
                    inputLineStart = Integer.parseInt(inputLineInfo.substring(0, pos1));
                    fileID = Integer.parseInt(inputLineInfo.substring(pos1 + 1, pos2));
                    repeatCount = Integer.parseInt(inputLineInfo.substring(pos2 + 1));
                }
                else {
                    inputLineStart = Integer.parseInt(inputLineInfo.substring(0, pos1));
                    fileID = Integer.parseInt(inputLineInfo.substring(pos1 + 1));
                }
            }
            else if (pos2 != -1) {
                inputLineStart = Integer.parseInt(inputLineInfo.substring(0, pos2));
                repeatCount = Integer.parseInt(inputLineInfo.substring(pos2 + 1));
            }
            else {
                inputLineStart = Integer.parseInt(inputLineInfo);
            }
            // "20,2" gives output start 20 and increment 2; a bare number keeps the increment at
            // 1.
            pos1 = outputLineInfo.indexOf(',');
            if (pos1 != -1) {
                outputLineStart = Integer.parseInt(outputLineInfo.substring(0, pos1));
                outputLineIncrement = Integer.parseInt(outputLineInfo.substring(pos1 + 1));
            }
            else {
                outputLineStart = Integer.parseInt(outputLineInfo);
            }
            // An id not listed in the file section makes the whole parse fail rather than dropping
            // the line.
            String fileName = fileMap.get(fileID);
            if (fileName == null)
                return false;
            smap.addLineInfo(fileName, null, inputLineStart, repeatCount,
                             outputLineStart, outputLineIncrement);
        }
        // Reaching the end of the text without "*E" still counts as success.
        return true;
    }

    /**
     * Reads a required line with surrounding whitespace removed, throwing EOFException at end of
     * input.
     */
    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null)
            throw new EOFException();
        return line.trim();
    }
}
