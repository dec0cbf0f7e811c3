package com.fensalor.tools.open.api.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * The domain's config/vm.options: one line each. Lines starting with '-' are JVM options of the
 * server; other lines are comments ('#') or key=value settings (openapi.*), which the tools and
 * this class read as a Properties file. The key of a line is its text before the first '='.
 */
class VmOptions {
    private final File file;
    private final List<String> lines;

    VmOptions(File file) throws IOException {
        this.file = file;
        // A missing file starts with no lines, and save() creates it.
        this.lines = file.isFile() ? read(new FileInputStream(file)) : new ArrayList<String>();
    }

    private static List<String> read(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null)
                lines.add(line);
        } finally {
            r.close();
        }
        return lines;
    }

    Properties settings() throws IOException {
        Properties props = new Properties();
        // Option lines are loaded too: "-Dx=1" becomes key "-Dx". Properties also splits at ':'
        // and whitespace, so its keys can differ from key().
        props.load(new StringReader(String.join("\n", lines)));
        return props;
    }

    static String key(String line) {
        int eq = line.indexOf('=');
        // Example: "  a.b = c" gives "a.b". A line without '=' is its whole text, trimmed.
        return (eq < 0 ? line : line.substring(0, eq)).trim();
    }

    /**
     * Removes the lines that match, then appends line unless it is null.
     */
    void replace(Predicate<String> match, String line) {
        lines.removeIf(match);
        if (line != null)
            lines.add(line);
    }

    void replaceKey(String key, String line) {
        // Every line with that key is removed, so duplicates collapse into one line appended at
        // the end.
        replace(l -> key(l).equals(key), line);
    }

    /**
     * Keeps the comments and settings and takes the JVM options of the shipped default file.
     */
    void resetOptions() throws IOException {
        // Old options go first and the defaults are appended after the kept lines. The resource is
        // looked up next to this class.
        lines.removeIf(l -> l.trim().startsWith("-"));
        InputStream in = VmOptions.class.getResourceAsStream("vm.options");
        for (String l : read(in)) {
            if (l.trim().startsWith("-"))
                lines.add(l);
        }
    }

    List<String> options() {
        List<String> options = new ArrayList<String>();
        for (String l : lines) {
            // Indented option lines count too and are returned trimmed.
            if (l.trim().startsWith("-"))
                options.add(l.trim());
        }
        return options;
    }

    void save() throws IOException {
        // Rewrites the whole file, ending every line with the platform separator.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            for (String l : lines)
                out.write(l + System.lineSeparator());
        } finally {
            out.close();
        }
    }
}
