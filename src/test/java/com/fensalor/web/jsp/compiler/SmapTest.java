/*
 * These tests check that Smap writes a source map into a compiled class file and reads it back. A
 * small class that uses a lambda is compiled fresh for each test. The first test adds line
 * entries, writes the map twice, reads it back and resolves output lines to JSP file and line,
 * then loads and runs the rewritten class. The second test shows that a map with only "Inner"
 * entries leaves the class file the same size.
 */
package com.fensalor.web.jsp.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.web.jsp.util.Location;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A class javac 17 compiles with invokedynamic, method handles and method types. */
    private File compileJdk17Class() throws Exception {
        // The source sits in the folder root with no package, so the class file lands at the root
        // as _x__jsp.class.
        File src = new File(tmp.getRoot(), "_x__jsp.java");
        Writer w = new OutputStreamWriter(new FileOutputStream(src), "UTF-8");
        w.write("public class _x__jsp implements java.util.function.Supplier<String> {\n"
                + "    public String get() {\n"
                + "        int n = 6;\n"
                + "        Supplier<String> s = () -> \"n=\" + n;\n"
                + "        return s.get();\n"
                + "    }\n"
                + "    interface Supplier<T> { T get(); }\n"
                + "}\n");
        w.close();
        Map<String, String> params = new HashMap<String, String>();
        params.put(JavaCompiler.SOURCE, src.getPath());
        params.put(JavaCompiler.OUTPUT_DIR, tmp.getRoot().getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No CLASSPATH is given, since the class uses only JDK types.
        assertTrue(out.toString(), JavaCompiler.getInstance(null).compile(params, out));
        return new File(tmp.getRoot(), "_x__jsp.class");
    }

    @Test
    public void writesAndReadsTheMapOfAJdk17Class() throws Exception {
        File classFile = compileJdk17Class();
        // A freshly compiled class carries no map yet, so reading gives null.
        assertNull(Smap.readSmap(classFile));

        Smap smap = new Smap();
        smap.setOutputFileName("_x__jsp.java");
        smap.addLineInfo("/dir/x.jsp", null, 3, 1, 3, 2);
        smap.addLineInfo("/dir/inc.jsp", null, 10, 1, 5, 1);
        smap.addLineInfo("/dir/x.jsp", "Inner", 9, 1, 7, 1);
        smap.writeSmap(classFile, null);
        // written again: the old attribute is replaced, not stacked
        smap.writeSmap(classFile, null);

        Smap read = Smap.readSmap(classFile);
        assertNotNull(read);
        assertEquals("_x__jsp.java", read.getOutputFileName());
        // Only the two entries without "Inner" count. A second write that stacked the attribute
        // would not show up here, but the loading check below still runs on the rewritten file.
        assertEquals(2, read.getLineMap().size());
        Location loc = read.findInputLine(4);
        assertEquals("/dir/x.jsp", loc.getFile());
        assertEquals(3, loc.getLine());
        assertEquals("/dir/inc.jsp", read.findInputLine(5).getFile());
        assertEquals(10, read.findInputLine(5).getLine());
        assertNull(read.findInputLine(7));

        // the rewritten class still loads and runs
        URLClassLoader loader = new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()});
        // The lambda captures n = 6 and returns "n=6". Running it shows the rewritten bytecode
        // still loads and links its invokedynamic call.
        @SuppressWarnings("unchecked")
        Supplier<String> page = (Supplier<String>) loader.loadClass("_x__jsp")
                .getDeclaredConstructor().newInstance();
        assertEquals("n=6", page.get());
        loader.close();
    }

    @Test
    public void classWithoutLinesIsLeftAlone() throws Exception {
        File classFile = compileJdk17Class();
        // The length is taken before writing, to compare afterwards.
        long length = classFile.length();
        Smap smap = new Smap();
        smap.setOutputFileName("_x__jsp.java");
        smap.addLineInfo("/x.jsp", "Inner", 1, 1, 1, 1);
        smap.writeSmap(classFile, null);
        // An equal length means the class file was not touched.
        assertEquals(length, classFile.length());
    }
}
