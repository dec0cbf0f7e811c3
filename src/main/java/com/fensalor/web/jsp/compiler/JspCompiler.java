package com.fensalor.web.jsp.compiler;

import com.fensalor.server.VMOptions;
import com.fensalor.util.Utils;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.runtime.HttpJspPageImpl;
import com.fensalor.web.jsp.runtime.JspRuntime;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.tree.NodeListCreator;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.jsp.util.TargetLocation;
import com.fensalor.web.resources.Resources;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.security.CodeSource;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ELContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.JspPage;

import org.operamasks.el.eval.FunctionMapperImpl;

/**
 * Compiles the Java source generated for a JSP page or tag file into its class: writes the
 * template text data file, runs the Java compiler, reports compiler errors at the JSP lines they
 * come from, and writes the SMAP (JSR-45) line map into the classes.
 */
public class JspCompiler {
    /**
     * Where the classes named by generated sources are: the server's own, the servlet/JSP API,
     * javax.el and the EL function mapper; added to every compile's class path.
     */
    private static final Set<String> serverClassPath = makeServerClassPath();

    private final JspCompilationContext cc;

    private JspCompiler(JspCompilationContext cc) {
        this.cc = cc;
    }

    public static JspCompiler getJspCompiler(JspCompilationContext cc) {
        return new JspCompiler(cc);
    }

    /**
     * Compiles cc's generated .java. On failure the errors are logged to cc's log and a
     * ParseException carrying the logged messages is thrown. The .java file is deleted afterwards
     * unless keepGenerated (or keepOnError after a failure).
     */
    public void compile() throws IOException {
        // Deleted last, after the SMAP step, which uses only its name.
        File javaFile = cc.getFile(".java");
        Map<String, String> params = Utils.newMap();
        params.put(JavaCompiler.SOURCE, javaFile.getPath());
        params.put(JavaCompiler.OUTPUT_DIR, cc.getOutputDir().getPath());
        params.put(JavaCompiler.ENCODING, "UTF-8"); // the generated source is ASCII
        params.put(JavaCompiler.CLASSPATH, getClassPath());

        JavaCompiler javac = cc.getJavaCompiler();
        // Without a configured compiler, the javax.tools one is used.
        if (javac == null)
            javac = JavaCompiler.getInstance(null);
        // Messages are kept in memory so they can be scanned for errors and logged.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = run(javac, params, out);
        List<String[]> errors = null;
        if (!ok) {
            // An empty list means no message line was about this file.
            errors = findErrors(javac, out.toString(), javaFile);
            // The backup compiler is tried when the compiler itself failed, not the page.
            if (errors.isEmpty() && VMOptions.isJspBackupCompilerEnabled()) {
                // The backup is the other kind: SunJavaCompiler after the tool, the tool after any
                // other.
                JavaCompiler backup = (javac instanceof JavaCompiler.ToolJavaCompiler)
                        ? JavaCompiler.getInstance("SunJavaCompiler") : JavaCompiler.getInstance(null);
                // Cleared so that only the backup's messages are reported.
                out.reset();
                ok = run(backup, params, out);
                // If the backup succeeds, the first compiler's errors are never reported.
                if (!ok)
                    errors = findErrors(backup, out.toString(), javaFile);
            }
        }
        if (!ok) {
            // With no matched errors, the whole output is logged.
            reportErrors(errors, out.toString(), javaFile);
            if (!cc.keepOnError())
                javaFile.delete();
            throw new ParseException(Resources._T("ERR_COMPILE_ERROR"),
                    cc.getLog().getLoggedMessages());
        }

        // The data file and SMAP are written only after success; the SMAP goes into the compiled
        // class files.
        if (cc.useDataFile())
            writeDataFile();
        if (cc.isMappedfile())
            writeSmap(javaFile);
        if (!cc.keepGenerated())
            javaFile.delete();
    }

    private static boolean run(JavaCompiler javac, Map<String, String> params, OutputStream out)
        throws IOException
    {
        try {
            return javac.compile(params, out);
        } catch (RuntimeException ex) {
            // valueOf writes "null" for an exception without a message.
            out.write(String.valueOf(ex.getMessage()).getBytes());
            return false;
        }
    }

    /**
     * The web application's class path, the output directory, then the server's.
     */
    private String getClassPath() {
        // LinkedHashSet keeps the first-seen order and drops duplicates, so web application
        // entries come before the server's.
        Set<String> cp = new LinkedHashSet<String>();
        addPath(cp, cc.getClassPath());
        // Classes already generated in the output directory resolve too.
        cp.add(cc.getOutputDir().getPath());
        cp.addAll(serverClassPath);
        StringBuilder buf = new StringBuilder();
        for (String entry : cp) {
            if (buf.length() > 0)
                buf.append(File.pathSeparatorChar);
            buf.append(entry);
        }
        return buf.toString();
    }

    private static void addPath(Set<String> cp, String path) {
        if (path == null)
            return;
        // Blank entries are skipped.
        for (String entry : path.split(File.pathSeparator)) {
            if (entry.trim().length() > 0)
                cp.add(entry.trim());
        }
    }

    private static Set<String> makeServerClassPath() {
        Set<String> cp = new LinkedHashSet<String>();
        Class<?>[] classes = { HttpJspPageImpl.class, JspPage.class, HttpServlet.class,
                ELContext.class, FunctionMapperImpl.class };
        for (Class<?> c : classes) {
            try {
                CodeSource cs = c.getProtectionDomain().getCodeSource();
                URL url = (cs == null) ? null : cs.getLocation();
                // Only file: URLs become path entries; others are left to java.class.path.
                if (url != null && "file".equals(url.getProtocol()))
                    cp.add(new File(url.toURI()).getPath());
            } catch (Exception ex) {
                // not a plain file: left to java.class.path
            }
        }
        // The JVM's own class path comes last.
        addPath(cp, System.getProperty("java.class.path"));
        // Unmodifiable, as every compile shares it.
        return Collections.unmodifiableSet(cp);
    }

    /**
     * The compiler's error lines about the source: {file, line, message}, the message followed by
     * the lines after it (the quoted source and the caret).
     */
    private static List<String[]> findErrors(JavaCompiler javac, String output, File javaFile)
        throws IOException
    {
        List<String[]> errors = Utils.newList();
        REErrorMatcher matcher = javac.getErrorMatcher();
        if (matcher == null)
            return errors;
        BufferedReader in = new BufferedReader(new StringReader(output));
        String line;
        String[] current = null;
        while ((line = in.readLine()) != null) {
            String[] m = matcher.match(line);
            // A match needs a line number and a file of the same name; directories are not
            // compared.
            if (m != null && m[0] != null && m[1] != null && m[1].length() > 0
                    && new File(m[0].trim()).getName().equals(javaFile.getName())) {
                current = m;
                errors.add(current);
            } else if (current != null && !line.startsWith("Note:")
                    && !line.matches("\\d+ (error|warning)s?")) {
                // Lines after a match, such as the quoted source and the caret, are appended to
                // its message. "Note:" lines and counts like "2 errors" are skipped, as are lines
                // before the first match.
                current[2] = current[2] + "\n" + line;
            }
        }
        return errors;
    }

    /**
     * Logs each error at the JSP line its Java line was generated from (at the Java line when
     * source line numbers are off or no node covers it); output nothing matched is logged whole.
     */
    private void reportErrors(List<String[]> errors, String output, File javaFile) {
        Log log = cc.getLog();
        if (errors == null || errors.isEmpty()) {
            // Without matched errors, the raw output still shows why the compile failed.
            log.rawError(null, output.trim());
            return;
        }
        // The node list is made once for all errors.
        List<Node> nodes = cc.getTree() == null ? Utils.<Node>emptyList()
                : NodeListCreator.makeNodeList(cc.getTree());
        for (String[] error : errors) {
            int javaLine = Integer.parseInt(error[1]);
            Location loc = null;
            if (cc.isUseSourceLineNumber())
                loc = findSourceLocation(nodes, javaLine);
            if (loc == null)
                loc = new Location(javaFile.getPath(), javaLine);
            // Messages starting "warning:" are logged as warnings; all others as errors.
            if (error[2].startsWith("warning:"))
                log.rawWarning(loc, error[2]);
            else
                log.rawError(loc, error[2]);
        }
    }

    /**
     * The source place of the narrowest node range that holds the Java line, or null.
     */
    private static Location findSourceLocation(List<Node> nodes, int javaLine) {
        TargetLocation best = null;
        for (Node node : nodes) {
            if (node.getLocation() == null)
                continue;
            for (TargetLocation tl : node.getTargetLocations()) {
                if (javaLine >= tl.getTargetStartLine() && javaLine < tl.getTargetEndLine()
                        && (best == null || tl.getTargetEndLine() - tl.getTargetStartLine()
                                < best.getTargetEndLine() - best.getTargetStartLine()))
                    best = tl;
            }
        }
        return best == null ? null : new Location(best.getSourceFile(), best.getSourceLine());
    }

    /**
     * Writes the template text to Base.dat, which the page reads back with JspRuntime.readUTF.
     */
    private void writeDataFile() throws IOException {
        CharBuffer text = cc.getTemplateText();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(cc.getFile(".dat")));
        try {
            // The format must match JspRuntime.readUTF, which reads it back.
            JspRuntime.writeUTF(out, text.getValue(), text.length());
        } finally {
            out.close();
        }
    }

    /**
     * Maps each node's ranges of Java lines to its JSP line and writes the map into the class
     * and into each of its inner classes that has lines.
     */
    private void writeSmap(File javaFile) throws IOException {
        Smap smap = new Smap();
        smap.setOutputFileName(javaFile.getName());
        if (cc.getTree() != null) {
            for (Node node : NodeListCreator.makeNodeList(cc.getTree())) {
                if (node.getLocation() == null)
                    continue;
                for (TargetLocation tl : node.getTargetLocations()) {
                    int start = tl.getTargetStartLine();
                    int end = tl.getTargetEndLine();
                    // Empty ranges are skipped.
                    if (end > start)
                        smap.addLineInfo(tl.getSourceFile(), tl.getInnerClass(),
                                tl.getSourceLine(), 1, start, end - start);
                }
            }
        }
        // The main class gets the map with no inner class name.
        smap.writeSmap(cc.getFile(".class"), null);
        // Duplicate names are dropped, so each class file is written once.
        for (String inner : new LinkedHashSet<String>(cc.getInnerClasses())) {
            File classFile = new File(cc.getPackageDir(), cc.getBaseName() + "$" + inner + ".class");
            // Inner classes without a class file are skipped.
            if (classFile.exists())
                smap.writeSmap(classFile, inner);
        }
    }
}
