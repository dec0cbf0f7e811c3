/*
 * WebTestBase boots a server once for the class. The test then writes a small exploded application
 * into the temporary folder and deploys it: web.xml, a TLD for the two tag classes defined here, a
 * tag file, included pages, an error page, an XML document and a page with a syntax error. The
 * tests request pages over HTTP and compare status and body. Some write new or edited pages into
 * the deployed folder first. The jspc tests run the compiler in a child JVM with this JVM's class
 * paths, and in-process several times on one Main instance.
 */
package com.fensalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.web.jsp.jspc.Main;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSP pages of an exploded WAR deployed through the J2EEDeployer: compiled on first request,
 * recompiled after an edit, errors reported with the page line; and the jspc command.
 */
public class JspTest extends WebTestBase {
    /**
     * Root of the deployed application; tests also write new pages and edits into it after deploy.
     */
    private static File app;

    /** Classic tag: wraps its body in the attribute "mark". */
    public static class Classic extends TagSupport {
        private String mark;

        public void setMark(String mark) {
            this.mark = mark;
        }

        @Override
        public int doStartTag() throws JspException {
            try {
                pageContext.getOut().print(mark);
            } catch (IOException ex) {
                throw new JspException(ex);
            }
            return EVAL_BODY_INCLUDE;
        }

        @Override
        public int doEndTag() throws JspException {
            try {
                pageContext.getOut().print(mark);
            } catch (IOException ex) {
                throw new JspException(ex);
            }
            return EVAL_PAGE;
        }
    }

    /** Simple tag: prints its body twice. */
    public static class Twice extends SimpleTagSupport {
        @Override
        public void doTag() throws JspException, IOException {
            // Invoking the body with null writes it to the page's current output, so body "s"
            // comes out as "ss".
            getJspBody().invoke(null);
            getJspBody().invoke(null);
        }
    }

    /**
     * Covers a scriptlet, an expression, EL on a request attribute, arithmetic and a request
     * parameter, an unknown-prefix element left as text, both tags, the tag file, a dynamic
     * include with a parameter, a static include, and a scriptlet that throws when "fail" is
     * present so errorPage hands over to err.jsp.
     */
    static final String PAGE = "<%@ page contentType=\"text/plain\" errorPage=\"/err.jsp\" %>"
        + "<%@ taglib prefix=\"t\" uri=\"http://test/tags\" %><%@ taglib prefix=\"f\" tagdir=\"/WEB-INF/tags\" %>"
        + "<% int n = 6 * 7; request.setAttribute(\"who\", \"world\"); %>\n"
        + "expr=<%= \"v:\" + n %> el=${who} ${1 + 2} ${param.x} <x:thing/>\n"
        + "<t:classic mark=\"*\">c</t:classic> <t:twice>s</t:twice> <f:greet name=\"${who}\"/>\n"
        + "<jsp:include page=\"/inc.jsp\"><jsp:param name=\"y\" value=\"!\"/></jsp:include>"
        + "<%@ include file=\"/static.jspf\" %>"
        + "<% if (request.getParameter(\"fail\") != null) throw new IllegalStateException(\"failed\"); %>";

    @BeforeClass
    public static void deployApp() throws Exception {
        // Runs once before any test; every test shares this server and the deployed application.
        boot("jsp");
        app = new File(tmp.getRoot(), "apps/jsp");
        // Sets the context parameter sendErrorToClient to true; the syntax-error test reads the
        // error text from the response body.
        write(new File(app, "WEB-INF/web.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns="
              + "\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><context-param><param-name>sendErrorToClient"
              + "</param-name><param-value>true</param-value></context-param></web-app>\n");
        write(new File(app, "WEB-INF/t.tld"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<taglib xmlns="
              + "\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\"><tlib-version>1.0</tlib-version>"
              + "<short-name>t</short-name><uri>http://test/tags</uri>"
              + "<tag><name>classic</name><tag-class>" + Classic.class.getName() + "</tag-class><body-content>JSP"
              + "</body-content><attribute><name>mark</name><required>true</required></attribute></tag>"
              + "<tag><name>twice</name><tag-class>" + Twice.class.getName() + "</tag-class><body-content>"
              + "scriptless</body-content></tag></taglib>\n");
        write(new File(app, "WEB-INF/tags/greet.tag"), "<%@ attribute name=\"name\" %>hi ${name}");
        write(new File(app, "inc.jsp"), "<%@ page contentType=\"text/plain\" %>included${param.y}");
        write(new File(app, "static.jspf"), " +static");
        write(new File(app, "err.jsp"), "<%@ page contentType=\"text/plain\" isErrorPage=\"true\" %>"
              + "error page: <%= exception.getMessage() %>");
        write(new File(app, "page.jsp"), PAGE);
        write(new File(app, "doc.jspx"), "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">"
              + "doc</jsp:root>");
        write(new File(app, "bad.jsp"), "line 1\nline 2\n<% int x = ; %>\n");
        deploy("jsp", app);
    }

    @Test
    public void pageCompilesRendersAndRecompilesAfterAnEdit() throws Exception {
        Resp r = get("/jsp/page.jsp?x=p", "");
        assertEquals(r.toString(), 200, r.status);
        // Traced: the directives and scriptlet print nothing before the first newline. n is 42, so
        // expr=v:42; ${who} is world, ${1 + 2} is 3 and ${param.x} is p, and <x:thing/> passes
        // through. Then come *c*, ss, hi world, "included!" from y, and " +static" from the
        // fragment.
        assertEquals("\nexpr=v:42 el=world 3 p <x:thing/>\n*c* ss hi world\nincluded! +static", r.body);
        r = get("/jsp/page.jsp?fail", "");
        // With "fail" present the scriptlet throws, and err.jsp prints the exception message.
        assertEquals(r.toString(), "error page: failed", r.body);

        // the page has inner classes (the simple tag's body), the included page has none
        for (String[] edit : new String[][] { { "page.jsp", PAGE.replace("expr=", "edited=") },
                                              { "inc.jsp", "<%= \"edited\" + request.getParameter(\"y\") %>" } })
            write(new File(app, edit[0]), edit[1]).setLastModified(System.currentTimeMillis() + 2000);
        // The edits were given a modification time 2 s ahead, so they count as newer than the
        // compiled classes; this request recompiles page.jsp, which has inner classes, and
        // inc.jsp, which has none.
        r = get("/jsp/page.jsp", "");
        // Without x, ${param.x} is empty and leaves two spaces; inc.jsp now prints "edited" plus
        // y.
        assertEquals(r.toString(), "\nedited=v:42 el=world 3  <x:thing/>\n*c* ss hi world\nedited! +static", r.body);
    }

    @Test
    public void textAfterTheLastExpressionOfAnAttributeIsKept() throws Exception {
        // The mark value has text both before and after the expression; all of it must reach the
        // tag, giving "[42]" on each side of c.
        write(new File(app, "attr.jsp"), "<%@ page contentType=\"text/plain\" %><%@ taglib prefix=\"t\" "
              + "uri=\"http://test/tags\" %><t:classic mark=\"[<%= 6 * 7 %>]\">c</t:classic>");
        Resp r = get("/jsp/attr.jsp", "");
        assertEquals(r.toString(), "[42]c[42]", r.body);
    }

    @Test
    public void syntaxErrorGives500WithTheJspLine() throws Exception {
        Resp r = get("/jsp/bad.jsp", "");
        assertEquals(r.toString(), 500, r.status);
        assertTrue(r.toString(), r.body.contains("bad.jsp:3"));
    }

    @Test
    public void jspcPrecompilesTheApplication() throws Exception {
        // the application without its broken page
        File web = tmp.newFolder("jspcapp"), out = tmp.newFolder("jspc");
        // Copies every file except bad.jsp into a new docroot, keeping relative paths, so the jspc
        // run meets no broken page.
        for (Path f : (Iterable<Path>) Files.walk(app.toPath())::iterator)
            if (Files.isRegularFile(f) && !f.endsWith("bad.jsp"))
                Files.copy(f, mkdirs(web.toPath().resolve(app.toPath().relativize(f)).toFile()).toPath());
        // the boot class path (the acl stand-in) and class path of this JVM
        String boot = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
            .filter(a -> a.startsWith("-Xbootclasspath/a:")).findFirst().get();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                       boot, "-cp", System.getProperty("java.class.path"),
                                       "com.fensalor.web.jsp.jspc.Main", "-docroot", web.getPath(), "-d",
                                       out.getPath())
            .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // The merged stdout and stderr are read to the end before waiting, and the text is the
        // failure message if the exit code is not 0.
        String output = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(output, 0, p.exitValue());
        // jspc names each class _name__ext under _jspx, so page.jsp becomes _jspx/_page__jsp.class
        // and doc.jspx becomes _jspx/_doc__jspx.class.
        for (String c : new String[] { "_jspx/_page__jsp.class", "_jspx/_err__jsp.class", "_jspx/_inc__jsp.class",
                                       "_jspx/_doc__jspx.class" })
            assertTrue(c + " in " + Arrays.toString(Files.walk(out.toPath()).toArray()), new File(out, c).isFile());
    }

    @Test
    public void jspcRunsAgainOnOneInstanceAsIfNew() throws Exception {
        File web = tmp.newFolder("jspcruns"), out = tmp.newFolder("jspcruns-out");
        write(new File(web, "WEB-INF/web.xml"), "<web-app/>");
        write(new File(web, "ok.jsp"), "ok");
        write(new File(web, "bad.jsp"), "<% int x = ; %>");
        File junk = write(new File(tmp.getRoot(), "junk.war"), "PK\003\004junk");
        // One Main, which logs to a Logger and has no stream, is run three times: first with a
        // junk file named .war as the docroot, then with the broken page, then with a good page.
        Main jspc = new Main(Logger.getAnonymousLogger());
        // a failure with a cause, on a jspc that reports to a logger and has no stream
        assertFalse(jspc.run(new String[] { "-docroot", junk.getPath(), "-d", out.getPath() }));
        // -pkgPrefix and an explicit page list are given; bad.jsp fails to compile, so run returns
        // false.
        assertFalse(jspc.run(new String[] { "-pkgPrefix", "p", "-docroot", web.getPath(), "-d", out.getPath(),
                                            "bad.jsp" }));
        assertTrue(jspc.run(new String[] { "-docroot", web.getPath(), "-d", out.getPath(), "ok.jsp" }));
        // The class sits under _jspx with no "p" prefix, so neither the earlier -pkgPrefix nor the
        // earlier failures carried over to this run.
        assertTrue(new File(out, "_jspx/_ok__jsp.class").isFile());
    }
}
