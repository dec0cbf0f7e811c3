package com.fensalor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file of named sections holding key=value lines:
 * <pre>
 * [section]
 * key=value
 * </pre>
 * Lines starting with ';' or '#' are comments. The file is read when the object is created (a
 * missing file gives no sections) and written by save(), or after every change when autoSave is
 * set.
 */
public class IniFile {
    private final File file;
    private final Charset charset;
    private final boolean autoSave;
    private final Map<String, Map<String, String>> sections =
        new LinkedHashMap<String, Map<String, String>>();

    public IniFile(String path, boolean autoSave) throws IOException {
        this(path, null, autoSave);
    }

    /**
     * @param charset the file's encoding; null for the platform default
     */
    public IniFile(String path, String charset, boolean autoSave) throws IOException {
        this.file = new File(path);
        this.charset = charset == null ? Charset.defaultCharset() : Charset.forName(charset);
        this.autoSave = autoSave;
        // A missing path, or one that is not a regular file, starts with no sections; the file is
        // created on the first save.
        if (file.isFile())
            load();
    }

    private void load() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            Map<String, String> current = null;
            String line;
            while ((line = in.readLine()) != null) {
                String s = line.trim();
                // Comments are recognised only at the start of a line; in "k=v ;x" the value keeps
                // ";x".
                if (s.length() == 0 || s.startsWith(";") || s.startsWith("#"))
                    continue;
                if (s.startsWith("[") && s.endsWith("]")) {
                    // A repeated header reuses the same section, so its keys merge and later
                    // values win.
                    current = section(s.substring(1, s.length() - 1).trim(), true);
                } else if (current != null) {
                    int eq = s.indexOf('=');
                    // eq > 0 skips lines without '=' or starting with '='; only the first '='
                    // splits, so "a=b=c" gives key "a" and value "b=c".
                    if (eq > 0)
                        current.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                }
            }
        } finally {
            in.close();
        }
    }

    private Map<String, String> section(String name, boolean create) {
        Map<String, String> sec = sections.get(name);
        if (sec == null && create) {
            sec = new LinkedHashMap<String, String>();
            sections.put(name, sec);
        }
        return sec;
    }

    /**
     * The live key/value map of a section (changes to it are saved too), or null when there is
     * no such section.
     */
    public Map<String, String> getSection(String name) {
        return section(name, false);
    }

    public Collection<String> getSectionNames() {
        // A live view; removing a name through it deletes the section without triggering autoSave.
        return sections.keySet();
    }

    public void setProperty(String section, String key, String value) throws IOException {
        section(section, true).put(key, value);
        if (autoSave)
            save();
    }

    public void removeSection(String name) throws IOException {
        if (sections.remove(name) != null && autoSave)
            save();
    }

    public void save() throws IOException {
        // Rewrites the whole file: comments and dropped lines are lost, sections keep their read
        // or insertion order, and each section is followed by a blank line.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), charset);
        try {
            // Uses the platform line separator, whatever the loaded file used.
            String nl = System.getProperty("line.separator");
            for (Map.Entry<String, Map<String, String>> sec : sections.entrySet()) {
                out.write("[" + sec.getKey() + "]" + nl);
                for (Map.Entry<String, String> e : sec.getValue().entrySet())
                    out.write(e.getKey() + "=" + e.getValue() + nl);
                out.write(nl);
            }
        } finally {
            out.close();
        }
    }
}
