/*
 * Turns a parsed JSP node tree into the Java source of a generated class. generate() flattens the
 * tree into nodeList, fixes the template-text mode, gathers imports and EL function bindings, and
 * then writes the .java file while this visitor walks the tree. Each visit method writes Java
 * statements to out, and begin/end record the span of output lines produced for each node.
 * Fragment bodies and stand-alone tag methods are only queued while the body is written;
 * genFragments and genStandAloneTag write them later. Subclasses supply the page prologue and
 * epilogue and call the protected gen helpers; any error logged during the walk deletes the .java
 * file and raises ParseException.
 */
package com.fensalor.web.jsp.generator;

import com.fensalor.server.VMOptions;
import com.fensalor.util.ASCIIWriter;
import com.fensalor.util.IndentationWriter;
import com.fensalor.util.Utils;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.runtime.JspContextWrapper;
import com.fensalor.web.jsp.runtime.JspRuntime;
import com.fensalor.web.jsp.runtime.PageContextBase;
import com.fensalor.web.jsp.runtime.PageContextImpl;
import com.fensalor.web.jsp.taglib.Function;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.tree.NodeListCreator;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.jsp.util.TargetLocation;
import com.fensalor.web.resources.Resources;

import java.io.BufferedOutputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.el.ELException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspIdConsumer;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;

import org.operamasks.el.eval.Coercion;
import org.operamasks.el.parser.ELNode;
import org.operamasks.el.parser.Parser;

/**
 * Abstract base visitor whose fields hold the state of one generate() run. Counters, queues and
 * the output writer all live in instance fields, so each instance serves a single compilation.
 */
abstract class JspGeneratorVisitor extends Node.Visitor {
    /**
     * Fully qualified runtime class names, pasted into generated code so it does not depend on
     * imports for these types.
     */
    static final String JSP_RUNTIME = JspRuntime.class.getName();
    static final String PAGE_CONTEXT_BASE = PageContextBase.class.getName();
    static final String PAGE_CONTEXT_IMPL = PageContextImpl.class.getName();
    static final String JSP_CONTEXT_WRAPPER = JspContextWrapper.class.getName();

    /**
     * Simple name of the single inner class that genFragments writes. Simple tag bodies and
     * fragment attributes create instances of it, each with its own discriminator.
     */
    static final String FRAGMENT_TYPE = "_JSPX_JspFragment"; //$NON-NLS-1

    /**
     * Template text longer than this many characters keeps data-file mode, if the context asked
     * for it; shorter text drops back to inline literals.
     */
    static final int MAX_STRING_LENGTH = 16384;

    protected JspCompilationContext context;
    protected Node.Root root;
    /**
     * Every template character of the page. Text nodes refer into it by begin offset and length,
     * and in table modes the generated code uses the same offsets into _jspx_tt.
     */
    protected CharBuffer templateText;
    protected Log log;

    /**
     * Created in generate() before any visiting. Its current line number is what begin/end store
     * as target start and end lines.
     */
    protected IndentationWriter out;
    /**
     * Every node of the tree, produced by makeNodeList with no type filter. It is read by
     * collectImports, genDeclarations, declareTagHandlers and the final target-location cleanup.
     */
    protected List<Node> nodeList;
    protected List<String> imports;

    /**
     * Key passed with each target-line record. It is null while the main class is written and
     * FRAGMENT_TYPE while genFragments writes the fragment class.
     */
    protected String currentInnerClass;
    /**
     * Nodes whose bodies become fragment code. A node's index in this list is the discriminator
     * that picks _jspx_invoke_<index> at run time.
     */
    protected List<Node> fragments = Utils.newList();
    /**
     * Stays null when the page declares no EL functions; getFunctionMapperVar and
     * genFunctionMapper both test for that.
     */
    protected FunctionMapperGenerator fnMapperGen;
    /**
     * Holds one true entry for each stand-alone tag method being written. When the top is true,
     * early exits are written as "return false;" to fit the boolean method; otherwise they are a
     * plain "return;".
     */
    protected Stack<Boolean> level = new Stack<>();

    JspGeneratorVisitor(JspCompilationContext context) {
        // Only caches the tree, template text and log; the writer, node list and imports are set
        // up later in generate().
        this.context = context;

        root = context.getTree();
        templateText = context.getTemplateText();
        log = context.getLog();
    }

    public void generate() throws IOException {
        // The flat list must exist before collectImports reads it and before the target locations
        // are pruned at the end.
        nodeList = Utils.newList();
        makeNodeList(root, -1, nodeList);

        // Data-file mode needs both the request and size. For example, 20000 template characters
        // with the mode requested keep it on, while 10000 characters turn it off even though it
        // was requested.
        if (context.useDataFile() && templateText.length() > MAX_STRING_LENGTH) {
            context.setUseDataFile(true);
        } else {
            context.setUseDataFile(false);
        }

        imports = collectImports();
        // Must run before any visiting, because EL parsing applies fnMapperGen to every expression
        // it validates.
        createFunctionMapperGenerator();

        File javaFile = context.getFile(".java");
        // The IndentationWriter tracks indentation and the output line number that begin/end read.
        out = new IndentationWriter(new ASCIIWriter(
			new BufferedOutputStream(
			new FileOutputStream(javaFile))));
        try {
            // Visiting the root writes the whole class through visit(Node.Root), which calls
            // genPageBegin, the child nodes and genPageEnd.
            generate(root);
            out.close();
        } catch (IOException ex) {
            // On an I/O failure the partly written file is closed and deleted. Errors during this
            // cleanup are ignored, so the original exception is the one that is rethrown.
            try {
                out.close();
                javaFile.delete();
            } catch (Exception x) {
            }
            throw ex; 
        }

        // Errors logged during the walk do not stop it, so the file is complete but still useless.
        // It is deleted here and the logged messages travel inside the ParseException.
        if (log.nerrors() > 0) {
            javaFile.delete();
            throw new ParseException(Resources._T("ERR_COMPILE_ERROR"), log.getLoggedMessages());
        }

        // Drop target locations that cover no generated lines
        for (Node node : nodeList) {
            // A location whose start and end line match covers no output. For example, a text node
            // holding only "\n" returns early from visit(Text), so begin and end read the same
            // line number and its location is removed here.
            Iterator<TargetLocation> it = node.getTargetLocations().iterator();
            while (it.hasNext()) {
                TargetLocation loc = it.next();
                if (loc.getTargetStartLine() == loc.getTargetEndLine()) {
                    it.remove();
                }
            }
        }
    }
    protected void genStandAloneTag() throws IOException {
        // Generating one tag method can queue further nested stand-alone tags through
        // generateTagMethodRefrence. The size is therefore read again on each pass, and the loop
        // runs until the queue is empty.
        for (int count = standAloneTagList.size(); count > 0;
                count = standAloneTagList.size()) {
            // The head of the queue is generated and then removed by identity, so tags queued
            // during its generation stay behind it.
            Node.Tag tag = standAloneTagList.get(0);
            generateTag(tag, true);
            standAloneTagList.remove(tag);
        }
    }
    private List<String> collectImports() {
        // Starts with the four packages every generated class needs, then adds page-directive
        // imports and simple class names used by tags and beans.
        List<String> imports = Utils.newList();
        imports.add("javax.servlet.*"); //$NON-NLS-1
        imports.add("javax.servlet.http.*"); //$NON-NLS-1
        imports.add("javax.servlet.jsp.*"); //$NON-NLS-1
        imports.add("java.util.*"); //$NON-NLS-1

        ClassLoader loader = context.getClassLoader();
        for (Node node : nodeList) {
            switch (node.getType()) {
            case Node.ROOT: // directive
                {
                    // The import attribute is a comma list. For example, "java.io.*; ,
                    // java.net.URL" yields "java.io.*" and "java.net.URL", while the blank middle
                    // item is skipped because it is empty after trimming.
                    String pageImports = node.getAttribute("import", ""); //$NON-NLS-1
                    StringTokenizer toks = new StringTokenizer(pageImports, ","); //$NON-NLS-1
                    while (toks.hasMoreTokens()) {
                        String imp = toks.nextToken().trim();
                        // Trailing semicolons are stripped one by one, so "a.B;;" becomes "a.B".
                        while (imp.endsWith(";")) { //$NON-NLS-1
                            imp = imp.substring(0, imp.length() - 1);
                        }
                        if (imp.length() != 0 && !imports.contains(imp)) {
                            imports.add(imp);
                        }
                    }
                }
                break;

            case Node.EXTENSION_TAG: // tag
                // Tag handler classes and the classes of the tag's scripting variables are offered
                // to addImport, which keeps only loadable unqualified names.
                Node.Tag tagNode = (Node.Tag)node;
                TagInfo tagInfo = tagNode.getTagInfo();
                addImport(imports, loader, tagInfo.getTagClassName());

                for (VariableInfo var : tagNode.getVariableInfos()) {
                    addImport(imports, loader, var.getClassName());
                }
                break;

            case Node.JSP_USEBEAN: // jsp:useBean
                // Both type and class may be absent or qualified; addImport ignores null and
                // qualified names.
                addImport(imports, loader, node.getAttribute("type")); //$NON-NLS-1
                addImport(imports, loader, node.getAttribute("class")); //$NON-NLS-1
                break;
            }
        }
        return imports;
    }

    private void addImport(List<String> imports, ClassLoader loader, String className) {
        // A name with a dot after its first character is treated as already qualified and needs no
        // import. Only bare names such as "Foo" go further.
        if (className == null || className.indexOf('.') > 0) { //$NON-NLS-1
            return;
        }

        if (imports.contains(className)) {
            return;
        }

        // A bare name is added only if the page class loader can load it; ClassNotFoundException
        // leaves it out silently. For example, "Foo" in the default package is added when present
        // and skipped otherwise.
        try {
            loader.loadClass(className);
            imports.add(className);
        } catch (ClassNotFoundException ex) {
        }
    }

    protected void generate(Node node) throws IOException {
        Node.Text startText = null;

        // Walks the node and all its following siblings, wrapping each one in begin/end so its
        // output lines are recorded.
        while (node != null) {
            // Adjacent text nodes are merged and emitted together
            if (!context.isMappedfile()) {
                // Runs of adjacent template text are merged into the first node of the run, which
                // assumes the run is contiguous in templateText. For example, texts at offset 10
                // with length 5 and offset 15 with length 3 become one node at 10 with length 8.
                // The first node is changed in place.
                if (node.getType() == Node.TEMPLATE_TEXT) {
                    if (startText == null) {
                        startText = (Node.Text)node;
                    } else {
                        Node.Text tmp = (Node.Text)node;
                        startText.setTextLength(startText.getTextLength() + tmp.getTextLength());
                    }
                    node = node.getNextSibling();
                    continue;
                } else {
                    // A pending text run is flushed as one visit before the non-text node that
                    // ended it is processed.
                    if (startText != null) {
                        begin(startText);
                        startText.accept(this);
                        end(startText);
                        startText = null;
                    }
                }
            }

            // In mapped-file mode the merging above is skipped, so each text node is visited and
            // mapped on its own.
            begin(node);
            node.accept(this);
            end(node);
            node = node.getNextSibling();
        }

        // A run of text at the end of the sibling chain has no following node to flush it, so it
        // is flushed here.
        if (startText != null) {
            begin(startText);
            startText.accept(this);
            end(startText);
        }
    }

    //-----------------------------------------------------------------------

    protected void setCurrentInnerClass(String innerClass) {
        currentInnerClass = innerClass;
    }

    protected String getCurrentInnerClass() {
        return currentInnerClass;
    }

    /**
     * Closes the parent's current line range at this point and opens one for the node. Paired with
     * end(), each nested node's lines are carved out of its parent's mapping.
     */
    protected void begin(Node node) {
        Node parent = node.getParent();
        if (parent != null) {
            parent.suspendTargetLine(currentInnerClass, out.getLineNumber());
        }
        node.setTargetStartLine(currentInnerClass, out.getLineNumber());
    }

    /**
     * Stand-alone tags are written into their own method outside the parent's output. When
     * isStandAlone is true the parent's range is left alone, and only the tag's own span is
     * recorded.
     */
    private void begin(Node.Tag node, boolean isStandAlone) {
        Node parent = node.getParent();
        if (parent != null && !isStandAlone) {
            parent.suspendTargetLine(currentInnerClass, out.getLineNumber());
        }
        node.setTargetStartLine(currentInnerClass, out.getLineNumber());
    }

    private void end(Node.Tag node, boolean isStandAlone) {
        // The end line is set before the parent resumes, so the parent's next range starts exactly
        // where this node's output stopped.
        node.setTargetEndLine(out.getLineNumber());
        Node parent = node.getParent();
        if (parent != null && !isStandAlone) {
            parent.resumeTargetLine(currentInnerClass, out.getLineNumber());
        }
    }

    protected void end(Node node) {
        // Closes the node's span and reopens the parent's range at the current line; it must
        // follow a matching begin() on the same node.
        node.setTargetEndLine(out.getLineNumber());
        Node parent = node.getParent();
        if (parent != null) {
            parent.resumeTargetLine(currentInnerClass, out.getLineNumber());
        }
    }

    //-----------------------------------------------------------------------

    @Override
    public void visit(Node.Root root) throws IOException {
        // The prologue opens the class and service method and the epilogue closes them. Children
        // are written between the two, so prologue and epilogue decide the structure of the class
        // around them.
        genPageBegin();
        generate(root.getFirstChild());
        genPageEnd();
    }

    /**
     * Writes everything that precedes the page body; subclasses decide which gen helpers to call
     * and in what order.
     */
    protected abstract void genPageBegin() throws IOException;

    protected abstract void genPageEnd() throws IOException;

    //-----------------------------------------------------------------------

    private void createFunctionMapperGenerator() {
        // Leaves fnMapperGen null when there are no functions; getFunctionMapperVar then returns
        // null, and genFunctionMapper writes nothing.
        List<Function> functions = root.getFunctions();
        if (functions == null || functions.isEmpty()) {
            return;
        }

        fnMapperGen = new FunctionMapperGenerator();
        for (Function fn : functions) {
            Class fnClass = null;
            Method fnMethod = null;
            Class[] arguments = null;
            try {
                // The function class and each parameter type are resolved by name; a
                // ClassNotFoundException for any of them skips the whole function.
                fnClass = Utils.findClass(fn.getFunctionClass());
                String[] params = fn.getParameters();
                arguments = new Class[params.length];
                for (int i = 0; i < params.length; i++) {
                    arguments[i] = Utils.findClass(params[i]);
                }
                // Class.getMethod only finds public methods, matched by exact parameter types.
                fnMethod = fnClass.getMethod(fn.getMethodName(), arguments);
            } catch (ClassNotFoundException ex) {
                // A logged error lets the loop continue with the next function, but later makes
                // generate() delete the file and throw.
                log.error(null, "ERR_CLASS_NOT_FOUND", ex.getMessage()); //$NON-NLS-1
            } catch (NoSuchMethodException ex) {
                log.error(null, "EL_FN_METHOD_NOT_FOUND", fn.getName()); //$NON-NLS-1
            }

            // fnMethod is non-null only when every lookup succeeded, so only resolved functions
            // reach the mapper.
            if (fnMethod != null) {
                fnMapperGen.addFunction(fn.getPrefix(), fn.getName(),
                                        fnClass, fn.getMethodName(), arguments);
            }
        }
    }

    protected FunctionMapperGenerator getFunctionMapperGenerator() {
        return fnMapperGen;
    }

    protected String getFunctionMapperVar() {
        // The mapper variable name exists only when a mapper was built, so callers can write null
        // instead of a mapper reference.
        if (fnMapperGen == null) {
            return null;
        }
        return "_jspx_fnMapper"; //$NON-NLS-1
    }

    protected void genFunctionMapper() throws IOException {
        // Writes the mapper code only when at least one function was declared.
        if (fnMapperGen != null) {
            fnMapperGen.generate(out);
        }
    }

    //-----------------------------------------------------------------------

    protected int registerFragment(Node node) {
        // Discriminators are handed out in registration order starting at 0. For example, the
        // third fragment registered gets 2 and is later run by _jspx_invoke_2.
        int discriminator = fragments.size();
        fragments.add(node);
        return discriminator;
    }

    protected void genFragments() throws IOException {
        // With no fragments registered, the inner class is not written at all.
        if (fragments.size() == 0) {
            return;
        }

        // Collects the tags inside fragment bodies so the inner class can hold handler state of
        // its own.
        List<Node> tagNodeList = Utils.newList();
        for (Node node : fragments) {
            for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                makeNodeList(kid, Node.EXTENSION_TAG, tagNodeList);
            }
        }

        // Tag files run against a JspContextWrapper and pages against PageContextImpl. The
        // generated constructor casts the incoming JspContext to the chosen type.
        String pageContextType = context.isTagFile() ? JSP_CONTEXT_WRAPPER : PAGE_CONTEXT_IMPL;

        // Target locations written from here on are recorded against the inner class, until the
        // reset at the end of this method.
        setCurrentInnerClass(FRAGMENT_TYPE);
        context.addInnerClass(FRAGMENT_TYPE);

        out.plnI("private class " +FRAGMENT_TYPE+ " extends javax.servlet.jsp.tagext.JspFragment {"); //$NON-NLS-1
        out.pln("private " +pageContextType+ " _jspx_pageContext;"); //$NON-NLS-1
        out.pln("private int _jspx_discriminator;"); //$NON-NLS-1
        out.pln("private javax.servlet.jsp.tagext.JspTag _jspx_parentTag;"); //$NON-NLS-1
        // The template table is passed in through the constructor so that text writes inside
        // fragment bodies, which use _jspx_tt, resolve to this field.
        if (context.useDataFile() || context.useCharArray()) {
            out.pln("private char[] _jspx_tt;"); //$NON-NLS-1
        }

        // declareTagHandlers writes nothing; it names the handlers of the collected tags.
        declareTagHandlers(tagNodeList, "private "); //$NON-NLS-1

        out.pln();
        out.p("public " +FRAGMENT_TYPE+ "(javax.servlet.jsp.JspContext jspContext, int discriminator, javax.servlet.jsp.tagext.JspTag parentTag"); //$NON-NLS-1
        if (context.useDataFile() || context.useCharArray()) {
            out.p(", char[] templatetext"); //$NON-NLS-1
        }
        out.plnI(") {"); //$NON-NLS-1
        out.pln("this._jspx_pageContext = (" +pageContextType+ ")jspContext;"); //$NON-NLS-1
        out.pln("this._jspx_discriminator = discriminator;"); //$NON-NLS-1
        out.pln("this._jspx_parentTag = parentTag;"); //$NON-NLS-1
        if (context.useDataFile() || context.useCharArray()) {
            out.pln("this._jspx_tt = templatetext;"); //$NON-NLS-1
        }
        out.Opln("}"); //$NON-NLS-1

        out.pln();
        // The size is read on each pass because generating a body can register nested fragments,
        // such as a simple tag inside a simple tag's body. Those are appended and written in later
        // passes of this same loop.
        for (int discriminator = 0; discriminator < fragments.size(); discriminator++) {
            Node node = fragments.get(discriminator);
            assert node.isScriptless();

            out.plnI("private void _jspx_invoke_" +discriminator+ "(JspWriter out, java.util.List __tagList) throws Throwable {");
            // A fragment attribute given as a plain attribute value has no child nodes. Its value
            // is translated as an Object expression and printed, while jsp:attribute and tag
            // bodies write their children.
            if (node.isType(Node.ATTRIBUTE) && !((Node.Attribute)node).isAction()) {
                begin(node);
                out.pln("out.print(" + translateAttribute(node, (Node.Attribute)node, Object.class) + ");");
                end(node);
            } else {
                generate(node.getFirstChild());
            }
            out.Opln("}"); //$NON-NLS-1

            out.pln();
        }

        // invoke(writer): a non-null writer is pushed as the body so output goes to it and is
        // popped in finally; a null writer sends output to the current out.
        out.plnI("public final void invoke(java.io.Writer writer) throws javax.servlet.jsp.JspException, java.io.IOException {"); //$NON-NLS-1
        out.pln("java.util.List __tagList = new java.util.ArrayList();"); //$NON-NLS-1
        out.pln("javax.servlet.jsp.JspWriter out;"); //$NON-NLS-1
        out.plnI("if (writer != null) {"); //$NON-NLS-1
        out.pln("out = this._jspx_pageContext.pushBody(writer);"); //$NON-NLS-1
        out.OplnI("} else {"); //$NON-NLS-1
        out.pln("out = this._jspx_pageContext.getOut();"); //$NON-NLS-1
        out.Opln("}"); //$NON-NLS-1
        out.plnI("try {"); //$NON-NLS-1
        // The dispatch depends on the count. One fragment is a direct call, two use if/else on the
        // discriminator, and three or more use a switch; for example, three fragments give cases
        // 0, 1 and 2.
        if (fragments.size() == 1) {
            out.pln("_jspx_invoke_0(out, __tagList);"); //$NON-NLS-1
        } else if (fragments.size() == 2) {
            out.plnI("if (this._jspx_discriminator == 0) {"); //$NON-NLS-1
            out.pln("_jspx_invoke_0(out, __tagList);"); //$NON-NLS-1
            out.OplnI("} else {"); //$NON-NLS-1
            out.pln("_jspx_invoke_1(out, __tagList);"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1
        } else {
            out.plnI("switch (this._jspx_discriminator) {"); //$NON-NLS-1
            for (int discriminator = 0; discriminator < fragments.size(); discriminator++) {
                out.OplnI("case " +discriminator+ ": "); //$NON-NLS-1
                out.pln("_jspx_invoke_" +discriminator+ "(out, __tagList);"); //$NON-NLS-1
                out.pln("break;"); //$NON-NLS-1
            }
            out.Opln("}"); //$NON-NLS-1
        }
        // JspException and IOException pass through unchanged; any other Throwable is wrapped in a
        // JspException to fit invoke's throws clause.
        out.OplnI("} catch (javax.servlet.jsp.JspException ex) {"); //$NON-NLS-1
        out.pln("throw ex;"); //$NON-NLS-1
        out.OplnI("} catch (java.io.IOException ex) {"); //$NON-NLS-1
        out.pln("throw ex;"); //$NON-NLS-1
        out.OplnI("} catch (java.lang.Throwable ex) {"); //$NON-NLS-1
        out.pln("throw new javax.servlet.jsp.JspException(ex);"); //$NON-NLS-1
        out.OplnI("} finally {"); //$NON-NLS-1
        // Writes a loop that releases every classic Tag in the generated __tagList.
        releaseTagHandlers(tagNodeList);
        out.pln("if (writer != null) this._jspx_pageContext.popBody();"); //$NON-NLS-1
        out.Opln("}"); //$NON-NLS-1
        out.Opln("}"); //$NON-NLS-1

        out.pln();
        out.plnI("public final JspContext getJspContext() {"); //$NON-NLS-1
        out.pln("return this._jspx_pageContext;"); //$NON-NLS-1
        out.Opln("}"); //$NON-NLS-1

        out.Opln("}"); //$NON-NLS-1
        out.pln();
        setCurrentInnerClass(null);
    }

    //-----------------------------------------------------------------------

    protected void genDependencies() throws IOException {
        // One timestamp is stored in the context and also baked into the generated
        // _jspx_getCompileTime, so both report the same value.
        long compileTime = System.currentTimeMillis();
        context.setCompileTime(compileTime);

        out.plnI("public static final long _jspx_getCompileTime() {"); //$NON-NLS-1
        out.pln("return " + compileTime + "L;"); //$NON-NLS-1
        out.Opln("}"); //$NON-NLS-1

        out.pln();
        String[] deps = context.getDependencies();
        Long[] depsTimes = context.getDependenciesModifiedTime();
        // When the context reports dependencies, both arrays become static constants with getters.
        // Without dependencies, the getters return null.
        if (deps != null) {
            out.plnI("private static final String[] _jspx_dependencies = {"); //$NON-NLS-1
            // Elements are separated by ", " and a line break, and none comes before the first.
            // For example, two names are written as "a", a break and then "b".
            for (int i = 0; i < deps.length; i++) {
                if (i > 0) {
                    out.pln(", "); //$NON-NLS-1
                }
                enquote(out, deps[i]);
            }
            out.pln();
            out.Opln("};"); //$NON-NLS-1

            out.plnI("public static final String[] _jspx_getDependencies() {"); //$NON-NLS-1
            out.pln("return _jspx_dependencies;"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1

            out.plnI("private static final Long[] _jspx_dependencies_time = {"); //$NON-NLS-1

            // Each modification time is written as a long literal with an L suffix, such as 1234L.
            for (int i = 0; i < depsTimes.length; i++) {
                if (i > 0) {
                    out.pln(", "); //$NON-NLS-1
                }
                out.write(depsTimes[i].toString() + "L"); //$NON-NLS-1
            }
            out.pln();
            out.Opln("};"); //$NON-NLS-1

            out.plnI("public static final Long[] _jspx_getDependencies_time() {"); //$NON-NLS-1
            out.pln("return _jspx_dependencies_time;"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1

        } else {
            out.plnI("public static final String[] _jspx_getDependencies() {"); //$NON-NLS-1
            out.pln("return null;"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1

            out.plnI("public static final Long[] _jspx_getDependencies_time() {"); //$NON-NLS-1
            out.pln("return null;"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1
        }

        out.pln();
    }

    //-----------------------------------------------------------------------

    protected void genTemplateTextTable() throws IOException {
        // In data-file mode the text lives in "<baseName>.dat" next to the class. The generated
        // synchronized reader loads it with JspRuntime.readUTF and keeps it behind a
        // SoftReference, so it is read again if the array has been reclaimed.
        if (context.useDataFile()) {
            String resourceName = context.getBaseName() + ".dat"; //$NON-NLS-1

            out.pln("private java.lang.ref.SoftReference _jspx_text_table;"); //$NON-NLS-1

            out.plnI("private synchronized final char[] _jspx_read_text_table()"); //$NON-NLS-1
            out.pln("throws javax.servlet.jsp.JspException"); //$NON-NLS-1
            out.OplnI("{");
            // A cleared or never-set reference both yield null here, which triggers a fresh read.
            out.pln("char[] cb = (_jspx_text_table == null) ? null : (char[])_jspx_text_table.get();"); //$NON-NLS-1
            out.plnI("if (cb == null) {"); //$NON-NLS-1
            out.plnI("try {"); //$NON-NLS-1
            out.pln("java.io.InputStream in = new java.io.BufferedInputStream(getClass().getResourceAsStream(\"" +resourceName+ "\"));"); //$NON-NLS-1
            out.pln("cb = " + JSP_RUNTIME + ".readUTF(in);"); //$NON-NLS-1
            out.pln("_jspx_text_table = new java.lang.ref.SoftReference(cb);"); //$NON-NLS-1
            out.pln("in.close();"); //$NON-NLS-1
            out.OplnI("} catch (java.io.IOException e) {"); //$NON-NLS-1
            out.pln("throw new javax.servlet.jsp.JspException(e);"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1
            out.pln("return cb;"); //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1
            out.pln();

        } else if (context.useCharArray()) {
            // In char-array mode the text becomes a static constant built from string literals of
            // at most 50 characters each. For example, 120 characters become literals of 50, 50
            // and 20 joined with "+".
            char[] text = templateText.getValue();
            int len = templateText.length();
            out.p("private static final char _jspx_text_table[] = "); //$NON-NLS-1
            if (len != 0) {
                out.plnI("("); //$NON-NLS-1
                // The last literal takes the remaining len - off characters and ends the loop with
                // no trailing "+".
                for (int off = 0; off < len; off += 50) {
                    if (len - off <= 50) {
                        enquote(out, text, off, len - off);
                        out.pln();
                        break;
                    } else {
                        enquote(out, text, off, 50);
                        out.pln(" +"); //$NON-NLS-1
                    }
                }
                out.pln(").toCharArray();"); //$NON-NLS-1
                out.O();
            } else {
                out.pln("new char[0];"); //$NON-NLS-1
            }
            out.pln();
        }
    }

    //-----------------------------------------------------------------------

    protected void genEmitXmlProlog() throws IOException {
        // Applies only to XML-form documents.
        if (!context.isXmlFormed()) {
            return;
        }

        Node.JspOutput output = root.getJspOutput();
        boolean omitXmlDecl;
        // An explicit omit-xml-declaration attribute on jsp:output wins. Otherwise tag files omit
        // the declaration, documents without jsp:root get it, and documents with jsp:root omit it.
        if (output != null && output.getAttribute("omit-xml-declaration") != null) { //$NON-NLS-1
            omitXmlDecl = output.omitXmlDecl;
        } else if (context.isTagFile()) {
            omitXmlDecl = true;
        } else if (root.getJspRoot() == null) {
            omitXmlDecl = false;
        } else {
            omitXmlDecl = true;
        }
        if (!omitXmlDecl) {
            out.pln("out.write(\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?>\\n\");"); //$NON-NLS-1
        }

        // A DOCTYPE is written only when doctype-system is given. The assert expects
        // doctype-root-element to be given with it.
        if (output != null && output.getAttribute("doctype-system") != null) { //$NON-NLS-1
            String doctypeRoot = output.getAttribute("doctype-root-element"); //$NON-NLS-1
            String doctypeSystem = output.getAttribute("doctype-system"); //$NON-NLS-1
            String doctypePublic = output.getAttribute("doctype-public"); //$NON-NLS-1
            assert doctypeRoot != null;

            // getQuotedString escapes the value for a Java literal. Its outer quotes are cut off
            // so the escaped text fits inside the out.write literal being built.
            String sys = getQuotedString(doctypeSystem);
            sys = sys.substring(1, sys.length() - 1);
            out.p("out.write(\"<!DOCTYPE " +doctypeRoot); //$NON-NLS-1
            if (doctypePublic != null) {
                String pub = getQuotedString(doctypePublic);
                pub = pub.substring(1, pub.length() - 1);
                out.pln(" PUBLIC \\\"" +pub+ "\\\" \\\"" +sys+ "\\\">\\n\");"); //$NON-NLS-1
            } else {
                out.pln(" SYSTEM \\\"" +sys+ "\\\">\\n\");"); //$NON-NLS-1
            }
        }
    }

    //-----------------------------------------------------------------------

    private static int count = 0;
    /**
     * Default plugin download locations used when nspluginurl or iepluginurl are absent.
     * IE_CLASSID is written unchanged as the OBJECT classid.
     */
    private static final String NS_PLUGIN_URL = "http://java.sun.com/products/plugin/"; //$NON-NLS-1
    private static final String IE_PLUGIN_URL = "http://java.sun.com/products/plugin/1.2.2/jinstall-1_2_2-win.cab#Version=1,2,2,0"; //$NON-NLS-1
    private static final String IE_CLASSID = "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93"; //$NON-NLS-1

    //-----------------------------------------------------------------------

    @Override
    public void visit(Node.Text node) throws IOException {
        // begin and length index into templateText, the same offsets that the table-mode write
        // uses.
        int begin = node.getTextBegin();
        int length = node.getTextLength();

        // Nothing is written for empty text, or when whitespace trimming is on and the node
        // reports itself empty.
        if (length == 0 ||
            (context.trimDirectiveWhitespaces() && node.isEmpty())) {
            return;
        }

        // Outside mapped-file mode, text that is exactly "\r", "\n" or "\r\n" is dropped as a bare
        // line break.
        if (!context.isMappedfile()) {
            if (length == 1) {
                char[] text = templateText.getValue();
                if (text[begin] == '\r' ||
                    text[begin] == '\n') {
                    return;
                }
            } else if (length == 2) {
                char[] text = templateText.getValue();
                if (text[begin] == '\r' &&
                    text[begin + 1] == '\n') {
                    return;
                }
            }
        }

        // In table modes the text is written by offset and length from _jspx_tt. For example,
        // offset 40 and length 12 give out.write(_jspx_tt, 40, 12); with no literal at all.
        if (context.useDataFile() ||
            context.useCharArray()) {
            out.pln("out.write(_jspx_tt, " +begin+ ", " +length+ ");"); //$NON-NLS-1
            return;
        }

        // Otherwise the text becomes one literal write per line, each chunk ending after its line
        // terminator.
        char[] text = templateText.getValue();
        while (length > 0) {
            int end = begin + length;
            // "\r\n" stays in one chunk. For example, "ab\r\ncd" gives out.write("ab\r\n"); and
            // out.write("cd"); while the loop moves begin forward by each chunk's length.
            for (int i = begin; i < end; i++) {
                if (text[i] == '\r') {
                    if (i + 1 < end && text[i + 1] == '\n') {
                        i++;
                    }
                    end = i + 1;
                    break;
                } else if (text[i] == '\n') {
                    end = i + 1;
                    break;
                }
            }
            out.p("out.write("); //$NON-NLS-1
            enquote(out, text, begin, end - begin);
            out.pln(");"); //$NON-NLS-1
            length -= (end - begin);
            begin = end;
        }
    }

    @Override
    public void visit(Node.Expression node) throws IOException {
        // The script text is pasted as is into out.print, so it must be a valid Java expression.
        out.pln("out.print(" + node.getScript() + ");"); //$NON-NLS-1
    }

    @Override
    public void visit(Node.Scriptlet node) throws IOException {
        // Scriptlet code is copied unchanged into the current method.
        out.pln(node.getScript());
    }

    @Override
    public void visit(Node.EL node) throws IOException {
        // The expression is parsed only to check it and bind function prefixes while compiling. A
        // parse error is logged and no code is written for this node.
        try {
            ELNode el = Parser.parse(node.getScript(), context.isEliteKeywordsAllow());
            el.applyFunctionMapper(fnMapperGen);
        } catch (ELException ex) {
            log.error(node.getLocation(), "JSP_ERROR_IN_EL", ex.getMessage()); //$NON-NLS-1
            return;
        }

        // At run time the original expression text is evaluated again through the page context,
        // with a String result.
        out.p("out.write((java.lang.String)_jspx_pageContext.evaluateExpression("); //$NON-NLS-1
        enquote(out, node.getScript());
        out.pln(", java.lang.String.class));"); //$NON-NLS-1
    }

    /**
     * Declarations produce nothing where they occur; genDeclarations writes them at the position
     * its caller chooses.
     */
    @Override
    public void visit(Node.Declaration node) {
    }

    //-----------------------------------------------------------------------

    protected void genDeclarations() throws IOException {
        // Walks the flat list, so declarations from anywhere in the tree are written together, in
        // document order.
        for (Node node : nodeList) {
            if (node.isType(Node.DECLARATION)) {
                begin(node);
                out.pln(((Node.Declaration)node).getScript());
                end(node);
            }
        }
    }

    @Override
    public void visit(Node.Include node) throws IOException {
        // A jsp:attribute body for page must be rendered into a temp variable first, because
        // translateAttribute then reads that variable name.
        Node.Attribute page = node.getAttributeNode("page"); //$NON-NLS-1
        // The flush value is pasted as Java text, defaulting to false.
        String flush = node.getAttribute("flush", "false"); //$NON-NLS-1

        if (page.isAction()) {
            genAttributeAction(page);
        }

	String url = translateAttribute(node, page, String.class);
	// The url expression text is passed along so genParams can tell whether a "?" is already
	// present.
	String qstring = genParams(node.getFirstChild(), url);

        out.pln("_jspx_pageContext.include(" + url + qstring + ", " + flush + ");"); //$NON-NLS-1
    }

    @Override
    public void visit(Node.Forward node) throws IOException {
        // The if (true) wrapper lets the return or throw below appear mid-method without making
        // the statements after it unreachable, which javac would reject.
        out.plnI("if (true) {"); //$NON-NLS-1

        Node.Attribute page = node.getAttributeNode("page"); //$NON-NLS-1
        if (page.isAction()) {
            genAttributeAction(page);
        }

	String url = translateAttribute(node, page, String.class);
	String qstring = genParams(node.getFirstChild(), url);

        out.pln("_jspx_pageContext.forward(" + url + qstring + ");"); //$NON-NLS-1
        // A page stops by returning from its service code; a tag file cannot just return, so it
        // throws SkipPageException.
        if (!context.isTagFile()) {
            out.pln("return;"); //$NON-NLS-1
        } else {
            out.pln("throw new javax.servlet.jsp.SkipPageException();"); //$NON-NLS-1
        }

        out.Opln("}"); //$NON-NLS-1
    }

    /**
     * Returns Java source to append after the url expression. For example, for url "\"a.jsp\"" and
     * param x=1 it returns: + "?x=" + java.net.URLEncoder.encode("1","ISO-8859-1").
     */
    protected String genParams(Node node, String url) throws IOException {
	StringBuffer buf = new StringBuffer();
        // The check is made on the url expression text. A url without "?" gets "?" before its
        // first param and "&" before later ones.
        boolean flag = url.indexOf("?") == -1; //$NON-NLS-1

        // Parameter values are URL-encoded with the fensalor.jsp.encoding system property, or
        // ISO-8859-1 by default.
        String encode = System.getProperty("fensalor.jsp.encoding");
        if (encode == null) {
            encode = "ISO-8859-1"; //$NON-NLS-1
        }

        // Only jsp:param siblings count; other node types in the chain are skipped.
        for (; node != null; node = node.getNextSibling()) {
            if (node.isType(Node.JSP_PARAM)) {
                String name = node.getAttribute("name"); //$NON-NLS-1
                Node.Attribute value = node.getAttributeNode("value"); //$NON-NLS-1

                // jsp:attribute values for a param are rendered into temp variables before the url
                // expression uses them.
                if (value.isAction()) {
                    genAttributeAction(value);
                }

		buf.append(flag && buf.length() == 0 ? " + \"?" : " + \"&"); //$NON-NLS-1
                buf.append(name);
                buf.append("="); //$NON-NLS-1
                // A static value is encoded from a literal. A dynamic value is first turned into a
                // String by Utils.valueOf and then URL-encoded at run time.
                if (value.isStaticValue()) {
                    buf.append("\" + java.net.URLEncoder.encode("); //$NON-NLS-1
                    buf.append(""); //$NON-NLS-1
                    buf.append("\"" + value.getValue() + "\""); //$NON-NLS-1
                    buf.append(",\"" + encode+ "\""); //$NON-NLS-1
                    buf.append(")"); //$NON-NLS-1
                } else {
                    buf.append("\" + java.net.URLEncoder.encode("); //$NON-NLS-1
                    buf.append(""); //$NON-NLS-1
                    buf.append("com.fensalor.util.Utils.valueOf(" + translateAttribute(node, value, String.class) + ")"); //$NON-NLS-1
                    buf.append(",\"" + encode+ "\""); //$NON-NLS-1
                    buf.append(")"); //$NON-NLS-1
                }
            }
        }
	return buf.toString();
    }


    //-----------------------------------------------------------------------

    @Override
    public void visit(Node.UseBean node) throws IOException {
        // scope arrives as the source text of a PageContext constant, such as
        // "PageContext.SESSION_SCOPE".
        String id = node.getAttribute("id"); //$NON-NLS-1
        String scope = getScopeString(node, "scope"); //$NON-NLS-1
        String type = node.getAttribute("type"); //$NON-NLS-1
        String className = node.getAttribute("class"); //$NON-NLS-1
        Node.Attribute beanName = node.getAttributeNode("beanName"); //$NON-NLS-1

        if (beanName != null && beanName.isAction()) {
            genAttributeAction(beanName);
        }
        assert className != null || type != null;
        assert className == null || beanName == null;

        // When type is omitted, the bean is declared and cast as its class.
        if (type == null) {
            type = className;
        }

        // beanName uses java.beans.Beans.instantiate, class uses a plain constructor, and with
        // neither the generated code throws InstantiationException if the bean is absent.
        String instantiate;
        if (beanName != null) {
            String beanNameValue = translateAttribute(node, beanName, String.class);
            instantiate = "java.beans.Beans.instantiate(this.getClass().getClassLoader(), " + beanNameValue + ")"; //$NON-NLS-1
        } else if (className != null) {
            instantiate = "new " + className + "()"; //$NON-NLS-1
        } else {
            instantiate = null;
        }

        // Only pages with scripting get a Java local named after the bean id; scriptless pages
        // keep the bean in a page-context attribute only.
        if (!root.isScriptless()) {
            out.pln(type + " " + id + " = null;"); //$NON-NLS-1
        }

        // Session and application beans are looked up and created while holding the session or
        // servlet-context lock, so the check and the create form one step; the matching brace
        // closes after the creation code.
        if ("PageContext.SESSION_SCOPE".equals(scope)) { //$NON-NLS-1
            out.plnI("synchronized(_jspx_pageContext.getSession()) {"); //$NON-NLS-1
        } else if ("PageContext.APPLICATION_SCOPE".equals(scope)) { //$NON-NLS-1
            out.plnI("synchronized(_jspx_pageContext.getServletContext()) {"); //$NON-NLS-1
        }

        // The body of jsp:useBean is written only inside the not-found branch, so it runs only
        // when the bean has just been created.
        if (root.isScriptless()) {
            out.plnI("if (_jspx_pageContext.getAttribute(\"" +id+ "\", " +scope+ ") == null) {"); //$NON-NLS-1
            if (instantiate != null) {
                out.pln("_jspx_pageContext.setAttribute(\"" +id+ "\", " +instantiate+ ", " +scope+ ");"); //$NON-NLS-1
                generate(node.getFirstChild());
            } else {
                out.pln("throw new java.lang.InstantiationException(\"Bean not found within scope\");"); //$NON-NLS-1
            }
            out.Opln("}"); //$NON-NLS-1
        } else {
            // The attribute is read into the local, and creation happens only when it is null.
            out.pln(id+ " = ("+type+")" +"_jspx_pageContext.getAttribute(\"" +id+ "\", " +scope+ ");"); //$NON-NLS-1
            out.plnI("if (" +id+ " == null) {"); //$NON-NLS-1
            if (instantiate != null) {
                out.pln(id + " = (" + type + ")" + instantiate + ";"); //$NON-NLS-1
                out.pln("_jspx_pageContext.setAttribute(\"" +id+ "\", " +id+ ", " +scope+ ");"); //$NON-NLS-1
                generate(node.getFirstChild());
            } else {
                out.pln("throw new java.lang.InstantiationException(\"Bean not found within scope\");"); //$NON-NLS-1
            }
            out.Opln("}"); //$NON-NLS-1
        }

        // Closes the synchronized block opened above for the same two scopes.
        if ("PageContext.SESSION_SCOPE".equals(scope) || //$NON-NLS-1
            "PageContext.APPLICATION_SCOPE".equals(scope)) { //$NON-NLS-1
            out.Opln("}"); //$NON-NLS-1
        }
    }

    @Override
    public void visit(Node.GetProperty node) throws IOException {
        // Both names are pasted into string literals, and JspRuntime.getProperty does the lookup
        // at run time.
        String name = node.getAttribute("name"); //$NON-NLS-1
        String property = node.getAttribute("property"); //$NON-NLS-1

        out.pln("out.print(" +JSP_RUNTIME+ ".getProperty(" //$NON-NLS-1
                +"_jspx_pageContext, \"" +name+ "\", \"" +property+ "\"));"); //$NON-NLS-1
    }

    @Override
    public void visit(Node.SetProperty node) throws IOException {
        // The assert requires that param and value are not both given.
        String name = node.getAttribute("name"); //$NON-NLS-1
        String property = node.getAttribute("property"); //$NON-NLS-1
        String param = node.getAttribute("param"); //$NON-NLS-1
        Node.Attribute value = node.getAttributeNode("value"); //$NON-NLS-1
        if (value != null && value.isAction()) {
            genAttributeAction(value);
        }
        assert param == null || value == null;

        // With neither param nor value, the property is set from the request parameter of the same
        // name.
        if (param == null && value == null) {
            param = property;
        }

        // "*" copies all matching request parameters onto the bean. Otherwise it copies one named
        // request parameter, or the value attribute passed through JspRuntime.convert.
        if (property.equals("*")) { //$NON-NLS-1
            out.pln(JSP_RUNTIME+ ".setProperties(" //$NON-NLS-1
                    +"_jspx_pageContext, \"" +name+ "\");"); //$NON-NLS-1
        } else if (param != null) {
            out.pln(JSP_RUNTIME+ ".setProperty(" //$NON-NLS-1
                    +"_jspx_pageContext, \"" +name+ "\", \"" //$NON-NLS-1
                    +property+ "\", \"" +param+ "\");"); //$NON-NLS-1
        } else {
            out.pln(JSP_RUNTIME+ ".setProperty(" //$NON-NLS-1
                    +"_jspx_pageContext, \"" +name+ "\", \"" //$NON-NLS-1
                    +property+ "\", " //$NON-NLS-1
                    +JSP_RUNTIME+ ".convert(" //$NON-NLS-1
                    +translateAttribute(node, value, Object.class)+ "));"); //$NON-NLS-1
        }
    }

    @Override
    public void visit(Node.Plugin node) throws IOException {
        // Builds OBJECT markup with an EMBED inside it from the jsp:plugin attributes, its
        // jsp:params and its jsp:fallback.
        String type = node.getAttribute("type"); //$NON-NLS-1
        String code = node.getAttribute("code"); //$NON-NLS-1
        String codebase = node.getAttribute("codebase"); //$NON-NLS-1
        String archive = node.getAttribute("archive"); //$NON-NLS-1
        String jreversion = node.getAttribute("jreversion"); //$NON-NLS-1
        String name = node.getAttribute("name"); //$NON-NLS-1
        String align = node.getAttribute("align"); //$NON-NLS-1
        Node.Attribute width = node.getAttributeNode("width"); //$NON-NLS-1
        Node.Attribute height = node.getAttributeNode("height"); //$NON-NLS-1
        String hspace = node.getAttribute("hspace"); //$NON-NLS-1
        String vspace = node.getAttribute("vspace"); //$NON-NLS-1
        String nspluginurl = node.getAttribute("nspluginurl", //$NON-NLS-1
            NS_PLUGIN_URL);
        String iepluginurl = node.getAttribute("iepluginurl", //$NON-NLS-1
            IE_PLUGIN_URL);

        // Only the first jsp:params and the first jsp:fallback child are used.
        Node params, fallback;
        // jsp:params child
        for (params = node.getFirstChild(); params != null; params = params.getNextSibling()) {
            if (params.getType() == Node.JSP_PARAMS) {
                break;
            }
        }

        // jsp:attribute bodies of the plugin and of each param are rendered first, so their temp
        // variables exist before translateAttribute reads them.
        genAttributeActions(node);
        if (params != null) {
            for (Node p = params.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getType() == Node.JSP_PARAM) {
                    genAttributeActions(p);
                }
            }
        }

        // The type attribute maps to a MIME type, and jreversion is appended as a version
        // parameter. For example, "applet" with jreversion 1.4 gives
        // "application/x-java-applet;version=1.4".
        if (type.equalsIgnoreCase("applet")) { //$NON-NLS-1
            type = "application/x-java-applet"; //$NON-NLS-1
        } else if (type.equalsIgnoreCase("bean")) { //$NON-NLS-1
            type = "application/x-java-bean"; //$NON-NLS-1
        } else {
            assert false; // invalid type
        }
        if (jreversion != null) {
            type += ";version=" + jreversion; //$NON-NLS-1
        }

        // Width and height may be expressions, so each one closes the literal, concatenates the
        // translated value and reopens the literal.
        out.p("out.println(\"<OBJECT classid=\\\""+IE_CLASSID+"\\\""); //$NON-NLS-1
        out.p(" codebase=\\\"" +iepluginurl+ "\\\""); //$NON-NLS-1
        if (align != null) {
            out.p(" align=\\\"" +align+ "\\\""); //$NON-NLS-1
        }
        if (width != null) {
            out.p(" width=\\\"\"+(" +translateAttribute(node, width, String.class)+ ")+\"\\\""); //$NON-NLS-1
        }
        if (height != null) {
            out.p(" height=\\\"\"+(" +translateAttribute(node, height, String.class)+ ")+\"\\\""); //$NON-NLS-1
        }
        if (vspace != null) {
            out.p(" vspace=\\\"" +vspace+ "\\\""); //$NON-NLS-1
        }
        if (hspace != null) {
            out.p(" hspace=\\\"" +hspace+ "\\\""); //$NON-NLS-1
        }
        out.pln(">\");"); //$NON-NLS-1

        out.pln("out.println(\"<PARAM NAME=\\\"type\\\" VALUE=\\\"" +type+ "\\\">\");"); //$NON-NLS-1
        out.pln("out.println(\"<PARAM NAME=\\\"java_code\\\" VALUE=\\\"" +code+ "\\\">\");"); //$NON-NLS-1
        if (codebase != null) {
            out.pln("out.println(\"<PARAM NAME=\\\"java_codebase\\\" VALUE=\\\"" +codebase+ "\\\">\");"); //$NON-NLS-1
        }
        if (archive != null) {
            out.pln("out.println(\"<PARAM NAME=\\\"java_archive\\\" VALUE=\\\"" +archive+ "\\\">\");"); //$NON-NLS-1
        }
        if (name != null) {
            out.pln("out.println(\"<PARAM NAME=\\\"name\\\" VALUE=\\\"" +name+ "\\\">\");"); //$NON-NLS-1
        }
        // The same params are written twice: as PARAM elements for OBJECT here and as attributes
        // of EMBED below.
        if (params != null) {
            for (Node p = params.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getType() == Node.JSP_PARAM) {
                    String pname = p.getAttribute("name"); //$NON-NLS-1
                    Node.Attribute pvalue = p.getAttributeNode("value"); //$NON-NLS-1
                    out.pln("out.println(\"<PARAM NAME=\\\"" +pname+ "\\\"" + //$NON-NLS-1
                            " VALUE=\\\"\" + " //$NON-NLS-1
                            +translateAttribute(p, pvalue, String.class)+ " + \"\\\">\");"); //$NON-NLS-1
                }
            }
        }
        out.pln("out.println(\"<COMMENT>\");"); //$NON-NLS-1

        out.p("out.println(\"<EMBED type=\\\"" +type+ "\\\" ");
        if (align != null) {
            out.p("align=\\\"" +align+ "\\\" "); //$NON-NLS-1
        }
        if (width != null) {
            out.p("width=\\\"\"+" +translateAttribute(node, width, String.class)+ "+\"\\\" "); //$NON-NLS-1
        }
        if (height != null) {
            out.p("height=\\\"\"+" +translateAttribute(node, height, String.class)+ "+\"\\\" "); //$NON-NLS-1
        }
        if (vspace != null) {
            out.p("vspace=\\\"" +vspace+ "\\\" "); //$NON-NLS-1
        }
        if (hspace != null) {
            out.p("hspace=\\\"" +hspace+ "\\\" "); //$NON-NLS-1
        }
        if (params != null) {
            for (Node p = params.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getType() == Node.JSP_PARAM) {
                    String pname = p.getAttribute("name"); //$NON-NLS-1
                    Node.Attribute pvalue = p.getAttributeNode("value"); //$NON-NLS-1
                    out.p(pname+ "=\\\"\" + " + //$NON-NLS-1
                          translateAttribute(p, pvalue, String.class)+ " +" + //$NON-NLS-1
                          " \"\\\" "); //$NON-NLS-1
                }
            }
        }
        out.p("pluginspage=\\\"" +nspluginurl+ "\\\" "); //$NON-NLS-1
        out.p("java_code=\\\"" +code+ "\\\" "); //$NON-NLS-1
        if (codebase != null) {
            out.p("java_codebase=\\\"" +codebase+ "\\\" "); //$NON-NLS-1
        }
        if (archive != null) {
            out.p("java_archive=\\\"" +archive+ "\\\" "); //$NON-NLS-1
        }
        if (name != null) {
            out.p("name=\\\"" +name+ "\\\" "); //$NON-NLS-1
        }
        out.pln(">\");"); //$NON-NLS-1

        // The fallback children are written as normal page content, so their output appears inside
        // NOEMBED.
        out.pln("out.println(\"<NOEMBED>\");"); //$NON-NLS-1
        // jsp:fallback child
        for (fallback = node.getFirstChild(); fallback != null; fallback = fallback.getNextSibling()) {
            if (fallback.getType() == Node.JSP_FALLBACK) {
                break;
            }
        }
        if (fallback != null) {
            generate(fallback.getFirstChild());
        }
        out.pln("out.println(\"</NOEMBED></EMBED></COMMENT></OBJECT>\");"); //$NON-NLS-1
    }

    //-----------------------------------------------------------------------

    @Override
    public void visit(Node.Element node) throws IOException {
        // The element name is a translated attribute, so it may be a run-time expression.
        // DocumentTemplate instead quotes a fixed tag name and adds namespace declarations.
        String name = translateAttribute(node, node.getNameAttribute(), String.class);
        genAttributeActions(node);
        genElement(node, name, null);
    }

    @Override
    public void visit(Node.DocumentTemplate node) throws IOException {
        String name = getQuotedString(node.getTagName());
        genAttributeActions(node);
        genElement(node, name, node.getNamespaces());
    }

    /**
     * Buffers fixed markup pieces so runs of literals become a single out.write. For example, the
     * snippets for "<", a literal name and ">" produce out.write("<div>").
     */
    private StringBuffer elementBuf = new StringBuffer();
    private void elementSnippet(String snippet) throws IOException {
        // A snippet that starts and ends with a quote is treated as a literal, and its inside is
        // buffered. Any other snippet first flushes the buffer and then gets its own out.write.
        if (snippet.startsWith("\"") && snippet.endsWith("\"")) { //$NON-NLS-1
            elementBuf.append(snippet.substring(1, snippet.length() - 1));
        } else {
            if (elementBuf.length() != 0) {
                out.pln("out.write(\"" +elementBuf.toString()+ "\");"); //$NON-NLS-1
                elementBuf.setLength(0);
            }
            out.pln("out.write(" +snippet+ ");"); //$NON-NLS-1
        }
    }
    private void finishElement() throws IOException {
        // Must run before child output is written and at the end of the element, or buffered
        // markup would come out after later content.
        if (elementBuf.length() != 0) {
            out.pln("out.write(\"" +elementBuf.toString()+ "\");"); //$NON-NLS-1
            elementBuf.setLength(0);
        }
    }
    private void genElement(Node node, String name, Map<String,String> namespaces) throws IOException {
        elementSnippet("\"<\"");
        elementSnippet(name);

        // Each namespace becomes xmlns or xmlns:prefix with the quoted URI, and an empty prefix
        // gives the default namespace.
        if (namespaces != null) {
            for (Map.Entry<String,String> e : namespaces.entrySet()) {
                String prefix = e.getKey();
                String uri = e.getValue();

                String xmlns = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix; //$NON-NLS-1
                elementSnippet("\" " +xmlns+ "=\\\"\""); //$NON-NLS-1
                elementSnippet(getQuotedString(uri));
                elementSnippet("\"\\\"\""); //$NON-NLS-1
            }
        }

        for (Node.Attribute att : node.getAttributes()) {
            Node.Attribute omitAtt = att.getOmit();
            // Attributes without an omit flag are written as name="value" with the value
            // translated as a String.
            if (omitAtt == null) {
                elementSnippet("\" " +att.getName()+ "=\\\"\""); //$NON-NLS-1
                elementSnippet(translateAttribute(node, att, String.class));
                elementSnippet("\"\\\"\""); //$NON-NLS-1
            } else {
                // With an omit flag the whole attribute becomes one expression of the form cond ?
                // "" : " name=\"value\" ". A true condition at run time therefore drops the
                // attribute.
                StringBuffer sb = new StringBuffer();
                boolean omit = false;
                // A literal omit value must be true or false in any case; anything else logs an
                // error and stops generation with an IOException.
                if (omitAtt.getValueType() == Node.Attribute.LITERAL) {
                    String value = omitAtt.getValue().toLowerCase().trim();
                    if (!"true".equals(value) && !"false".equals(value)) { //$NON-NLS-1
                        log.error(node.getLocation(), "JSP_ILLEGAL_BOOLEAN_VALUE", "omit", value); //$NON-NLS-1
                        throw new IOException();
                    }
                    sb.append("java.lang.Boolean.valueOf(\"").append(omitAtt.getValue()).append("\")"); //$NON-NLS-1
                    sb.append("?\"\":"); //$NON-NLS-1

                } else if (omitAtt.getValueType() == Node.Attribute.EVAL_EL) {
                    sb.append("(java.lang.Boolean)_jspx_pageContext.evaluateExpression(");
                    sb.append(enquote(omitAtt.getValue())).append(",java.lang.Boolean.class)");
                    sb.append("?\"\":"); //$NON-NLS-1

                } else if (omitAtt.getValueType() == Node.Attribute.SCRIPTLET) {
                    String value = omitAtt.getValue();
                    // A scripting omit value takes the text between the first "<%=" and the last
                    // "%>" as the boolean source.
                    int sflag = value.indexOf("<%="); //$NON-NLS-1
                    int eflag = value.lastIndexOf("%>"); //$NON-NLS-1

                    sb.append("java.lang.Boolean.valueOf(").append(value.substring(sflag + 3, eflag)).append(")"); //$NON-NLS-1
                    sb.append("?\"\":"); //$NON-NLS-1

                } else {
                    sb.append("java.lang.Boolean.valueOf(\"").append(omitAtt.getValue()).append("\")"); //$NON-NLS-1
                    sb.append("?\"\":"); //$NON-NLS-1
                }

                // For example, omit="true" on class="x" builds:
                // java.lang.Boolean.valueOf("true")?"":" class=\"x\"" (with a trailing space).
                // This starts without a quote, so elementSnippet writes it as an expression.
                sb.append("\" " +att.getName()+ "=\\\"");
                String snippet = translateAttribute(node, att, String.class);
                // The outer quotes of the translated value are cut off so it can be spliced into
                // the literal being built.
                snippet = snippet.substring(1, snippet.length() - 1);
                sb.append(snippet);
                sb.append("\\\"\" "); //$NON-NLS-1
                elementSnippet(sb.toString());
            }
        }

        // An empty element closes with "/>". Otherwise the children are written between the start
        // and end tags, with the buffer flushed before them.
        if (node.isEmpty()) {
            elementSnippet("\"/>\""); //$NON-NLS-1
            finishElement();
        } else {
            elementSnippet("\">\""); //$NON-NLS-1
            finishElement();
            generate(node.getFirstChild());
            elementSnippet("\"</\""); //$NON-NLS-1
            elementSnippet(name);
            elementSnippet("\">\""); //$NON-NLS-1
            finishElement();
        }
    }

    @Override
    public void visit(Node.JspRoot node) throws IOException {
        // jsp:root adds no output of its own; only its children are written.
        generate(node.getFirstChild());
    }

    @Override
    public void visit(Node.JspOutput node) {
    }

    @Override
    public void visit(Node.JspText node) throws IOException {
        generate(node.getFirstChild());
    }

    //-----------------------------------------------------------------------

    protected boolean declareTagHandlers() throws IOException {
        // Works on every node of the page; genFragments passes its own tag list instead.
        return declareTagHandlers(nodeList, "");
    }

    /**
     * Writes no Java code. It gives each tag handler without a name a variable name and returns
     * whether at least one tag was found, and the names must exist before calls or methods are
     * written for the tags.
     */
    protected boolean declareTagHandlers(List<Node> nodeList, String modifier) throws IOException {
        Set<String> declaredTags = Utils.newSet();

        for (Node node : nodeList) {
            if (node.isType(Node.EXTENSION_TAG)) {
                Node.Tag tag = (Node.Tag)node;
                TagInfo tagInfo = tag.getTagInfo();

                // Names are assigned at most once, so a tag keeps its name across later calls for
                // the same nodes.
                String tagvar = tag.getVariableName();
                if (tagvar == null) {
                    assert tag.getTagClass() != null;
                    tagvar = makeTagVariableName(tag);
                    tag.setVariableName(tagvar);
                }
                if (!declaredTags.contains(tagvar)) {
                    declaredTags.add(tagvar);
                }
            }
        }
        if (!declaredTags.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    protected void releaseTagHandlers() throws IOException {
        releaseTagHandlers(nodeList);
    }

    /**
     * The written loop releases every classic Tag collected in the generated __tagList, whichever
     * list is passed.
     */
    protected void releaseTagHandlers(List<Node> nodeList) throws IOException {
        out.pln("for (int i = 0, n = __tagList.size(); i < n; i++) {");
        out.pln("Object o = __tagList.get(i);");
        out.pln("if (o != null && (o instanceof javax.servlet.jsp.tagext.Tag)) {");
        out.pln("((javax.servlet.jsp.tagext.Tag)o).release();");
        out.pln("}");
        out.pln("}");
    }

    /**
     * Decides whether a classic tag's code may move into a separate private boolean method. That
     * method only receives the page context, the parent tag and __tagList, so anything that
     * depends on other locals of the enclosing code keeps the tag inline.
     */
    private boolean canTagStandAlone(Node.Tag node) {
        boolean canStandAlone = true;

        // Simple tags are never split into separate methods
        if (SimpleTag.class.isAssignableFrom(node.getTagClass())) {
            // A simple tag is never moved, whatever its body holds.
            canStandAlone = false;
        }
        // The body may only hold text, EL and other stand-alone tags
        if (canStandAlone) {
            // Body children may only be text, EL or tags that qualify themselves; this check
            // recurses down the tree, and the first failure stops it.
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Node.Tag) {
                    canStandAlone = canTagStandAlone((Node.Tag)child);
                    if (!canStandAlone) {
                        break;
                    }
                } else if (child instanceof Node.Text || child instanceof Node.EL) {
                    // allowed
                } else {
                    canStandAlone = false;
                    break;
                }
            }
        }

        if (canStandAlone) {
            // Attribute checks rule out any value holding "<%", since scripting code could refer
            // to locals of the enclosing method.
            Collection<Node.Attribute> attrs = node.getAttributes();
            for (Iterator iterator = attrs.iterator(); iterator.hasNext();) {
                Node.Attribute attr = (Node.Attribute)iterator.next();

                // Attributes must not contain scripting elements
                if (attr.getValue().indexOf("<%") != -1) {
                    canStandAlone = false;
                    break;
                }

                // jsp:attribute bodies follow the same rules as the tag body
                if (attr.isAction()) {
                    // jsp:attribute bodies follow the same child rules as the tag body.
                    for (Node child = attr.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Node.Tag) {
                            canStandAlone = canTagStandAlone((Node.Tag)child);
                            if (!canStandAlone) {
                                break;
                            }
                        } else if (child instanceof Node.Text || child instanceof Node.EL) {
                            // allowed
                        } else {
                            canStandAlone = false;
                            break;
                        }
                    }
                    if (!canStandAlone) {
                        break;
                    }
                }
            }
        }

        // No enclosing simple tag or fragment attribute
        if (canStandAlone) {
            // Walks every ancestor. Any enclosing simple tag or fragment attribute keeps the tag
            // inline, since such code ends up in the fragment class and not in the page method.
            Node.Tag parentNode = null;
            Node p = node.getParent();
            while (p != null) {
                if (p.isType(Node.EXTENSION_TAG)) {
                    parentNode = (Node.Tag)p;
                    if (SimpleTag.class.isAssignableFrom(parentNode.getTagClass())) {
                        canStandAlone = false;
                        break;
                    }
                } else if (p.isType(Node.ATTRIBUTE)) {
                    if (((Node.Attribute)p).isFragment()) {
                        canStandAlone = false;
                        break;
                    }
                } else {
                    ;
                }
                p = p.getParent();
            }
        }

        // Tags exposing scripting variables stay inline
        if (canStandAlone && node.getVariableInfos() != null &&
                node.getVariableInfos().length > 0 &&
                node.getVariableInfos()[0] != null) {
            // Checks only the first variable entry. A tag that declares a scripting variable stays
            // inline so the variable stays visible in the enclosing code.
            canStandAlone = false;
        }

        return canStandAlone;
    }

    @Override
    public void visit(Node.Tag node) throws IOException {
        generateTag(node, false);
    }

    /**
     * Stand-alone generation writes the tag's method body. Inline visits either queue the tag and
     * write a call to its method, which tag files never do, or write the tag code in place.
     */
    private void generateTag(Node.Tag node, boolean isStandAlone) throws IOException {
        if (isStandAlone) {
            // Drops what generate() recorded around the call site, so the tag's mapping covers
            // only its method body.
            node.clearTargetLocations();
            begin(node, true);
            generateTagMethodBegin(node, isStandAlone);
            generateTagContent(node, isStandAlone);
            generateTagMethodEnd(isStandAlone);
            end(node, true);

        } else {
            // This path uses this class's isTagFile, not the context flag used elsewhere.
            if (!isTagFile() && canTagStandAlone(node)) {
                generateTagMethodRefrence(node);
            } else {
                node.clearTargetLocations();
                begin(node, false);
                generateTagContent(node, isStandAlone);
                end(node, false);
            }
        }
    }

    private void generateTagMethodRefrence(Node.Tag node)
            throws IOException {
        // The call passes the enclosing tag's handler variable when the direct parent is a tag,
        // and null otherwise. For example: if (!_jspx_meth_jspx_tag_a__b_0(_jspx_pageContext,
        // null, __tagList)) {.
        out.p("if (!" + genTagMethodName(node) + "(_jspx_pageContext, ");
        if (node.getParent() instanceof Node.Tag) {
            Node.Tag parent = (Node.Tag)node.getParent();
            out.pln(parent.getVariableName() + ", __tagList)) {");
        } else {
            out.pln("null, __tagList)) {");
        }
        // A false result means the tag asked to skip the page, so the caller stops too. Inside
        // another tag method it returns false, which passes the stop on up the chain.
        if (!level.isEmpty() && level.peek().booleanValue()) {
            out.pln("return false;");
        } else {
            out.pln("return;");
        }
        out.pln("}");

        // Queued here and written later by genStandAloneTag; the handler variable name must
        // already be set, since the method name is built from it.
        standAloneTagList.add(node);
    }

    private void generateTagMethodEnd(boolean isStandAlone) throws IOException {
        // Closes a method opened by generateTagMethodBegin and pops the level entry it pushed, so
        // the two must be called in pairs.
        if (isStandAlone) {
            out.pln("return true;");
            out.pln("}");
            out.pln();
            level.pop();
        }
    }

    private void generateTagMethodBegin(Node.Tag node, boolean isStandAlone)
            throws IOException {
        if (isStandAlone) {
            // The method throws Throwable, so any exception from the tag code passes through to
            // the caller.
            out.p("private boolean " + genTagMethodName(node) + "(com.fensalor.web.jsp.runtime.PageContextImpl _jspx_pageContext, ");
            out.p("javax.servlet.jsp.tagext.Tag __parent_tag, java.util.List __tagList");
            out.pln(") throws JspException, java.io.IOException, java.lang.Throwable {");
            // Binds a local _jspx_tt so that text writes inside the method resolve. In data-file
            // mode it takes the array currently held by the soft reference field; otherwise it
            // takes the static table.
            if (context.useDataFile()) {
                out.pln("final char[] _jspx_tt = (char [])_jspx_text_table.get();");
            } else {
                out.pln("final char[] _jspx_tt = _jspx_text_table;");
            }
            out.pln("JspWriter out = _jspx_pageContext.getOut();");
            // Makes early exits written inside this method use "return false;".
            level.push(true);
        }
    }

    private void generateTagContent(Node.Tag node, boolean isStandAlone)
            throws IOException {
        TagInfo taginfo = node.getTagInfo();
        Class tagClass = node.getTagClass();
        String tagVar = node.getVariableName();
        // Simple and classic tags differ in how their context, parent and body are set up.
        boolean isSimpleTag = SimpleTag.class.isAssignableFrom(tagClass);

        String tagClassName = node.getTagClass().getName();
        // Binary names of nested classes use '$', but source code uses '.'. For example, a.B$C
        // becomes a.B.C.
        if (tagClassName.indexOf('$') != -1) {
            tagClassName = tagClassName.replace('$', '.');
        }

        // The handler comes from the page context's createAndInjectResources and is added to
        // __tagList, so the generated release loop can find it later.
        out.pln(tagClassName + " " + tagVar + " = ("  + tagClassName 
                 + ")_jspx_pageContext.createAndInjectResources("+tagClassName+".class);");
        out.pln("__tagList.add("+tagVar+");");
        if (isSimpleTag) {
            out.pln(tagVar + ".setJspContext(_jspx_pageContext);");
        } else {
            out.pln(tagVar + ".setPageContext(_jspx_pageContext);");
        }

        // Set up aliases
        if (node.isTagFile()) {
            // Tag-file handlers get an alias for each variable whose name comes from an attribute.
            // Each alias maps the declared name to the name the page passed in that attribute.
            assert isSimpleTag;
            for (TagVariableInfo varInfo : taginfo.getTagVariableInfos()) {
                String attribute = varInfo.getNameFromAttribute();
                String alias = varInfo.getNameGiven();
                if (attribute != null && alias != null) {
                    String variable = node.getAttribute(attribute);
                    assert variable != null;
                    out.pln(tagVar + "._jspx_add_alias(" + getQuotedString(alias) + ", " + getQuotedString(variable) + ");");
                }
            }
        }

        // The loop finds the nearest enclosing tag. A plain jsp:attribute steps up one extra
        // level, so the tag that owns the attribute is skipped and its own parent is used.
        Node.Tag parentNode = null;
        String parentVar = null;
        boolean isParentSimple = false;
        boolean insideFragment = false;

        Node p = node.getParent();
        while (p != null) {
            if (p.isType(Node.EXTENSION_TAG)) {
                parentNode = (Node.Tag)p;
                if (SimpleTag.class.isAssignableFrom(parentNode.getTagClass())) {
                    isParentSimple = true;
                    insideFragment = true;
                } else {
                    parentVar = parentNode.getVariableName();
                }
                break;
            } else if (p.isType(Node.ATTRIBUTE)) {
                // A fragment attribute only marks the tag as being inside a fragment; the search
                // keeps going up.
                if (((Node.Attribute)p).isFragment()) {
                    insideFragment = true;
                } else {
                    // jsp:attribute
                    p = p.getParent();
                }
            }
            p = p.getParent();
        }
        // Inside fragment code the parent handler is the fragment's _jspx_parentTag field,
        // whatever tag was found above.
        if (insideFragment) {
            parentVar = "this._jspx_parentTag";
        }

        // setParent is written only when some enclosing tag exists. A classic tag under a simple
        // tag gets a TagAdapter, and stand-alone methods use their __parent_tag parameter.
        if (parentNode != null) {
            if (isSimpleTag) {
		if (isStandAlone) {
                    out.pln(tagVar + ".setParent(__parent_tag);");
		} else {
                    out.pln(tagVar + ".setParent(" + parentVar + ");");
		}
            } else {
                if (isParentSimple) {
                    out.pln(tagVar + ".setParent(new javax.servlet.jsp.tagext.TagAdapter(" +
                            "(javax.servlet.jsp.tagext.SimpleTag)" +
                            parentVar + "));");
                } else if (insideFragment) {
                    out.pln(tagVar + ".setParent((javax.servlet.jsp.tagext.Tag)" + parentVar + ");");
		} else if (isStandAlone) {
                    out.pln(tagVar + ".setParent(__parent_tag);");
		} else {
                    out.pln(tagVar + ".setParent(" + parentVar + ");");
                }
            }
        }

        // The node's jsp id is passed as a string literal to handlers that accept one.
        if (JspIdConsumer.class.isAssignableFrom(tagClass)) {
            out.pln(tagVar + ".setJspId(" + "\"" + node.getJspId() + "\");");
        }

        // Attributes are set before the body runs, in the order the node reports them.
        for (String attName : node.getAttributeNames()) {
            genSetTagAttribute(node, tagVar, attName);
        }

        if (isSimpleTag) {
            genSimpleTag(node, tagVar);
        } else {
            genClassicTag(node, tagVar, isStandAlone);
        }

        // Clear nested variables declared by this tag
        for (VariableInfo varInfo : node.getVariableInfos()) {
            // Nested variables go out of scope when the tag ends. Removing them lets a later
            // sibling declare the same name again.
            String varName = varInfo.getVarName();
            if (varInfo.getScope() == VariableInfo.NESTED) {
                node.removeVariableInfo(varName);
            }
        }
    }

    /**
     * Tags waiting for their own method; generateTagMethodRefrence adds to it and genStandAloneTag
     * drains it.
     */
    List<Node.Tag> standAloneTagList = new ArrayList<Node.Tag>();

    private String genTagMethodName(Node.Tag node) {
        // Handler variable names start with an underscore, so names read like
        // _jspx_meth_jspx_tag_my__loop_0.
        return "_jspx_meth" + node.getVariableName();
    }

    private void genSimpleTag(Node.Tag node, String tagVar) throws IOException {
        VariableInfo[] varInfos = node.getVariableInfos();
        // A body fragment is set when the tag has a body, and for every simple tag when strict
        // mode is off. Each one registers a new discriminator with the handler as the parent tag.
        if (!node.isEmpty() || !VMOptions.strict()) {
            int discriminator = registerFragment(node);
            out.p(tagVar + ".setJspBody(new " + FRAGMENT_TYPE + "(_jspx_pageContext, " + discriminator + ", " + tagVar);
            if (context.useDataFile() || context.useCharArray()) {
                out.p(", _jspx_tt"); //$NON-NLS-1
            }
            out.pln("));");
        }
        // Simple tags run in a single doTag call; handlers that are injection targets are
        // destroyed through the page context right after it.
        out.pln(tagVar + ".doTag();");
        if (context.getWebModule().isInjectionTarget(node.getTagClass())) {
            out.pln("_jspx_pageContext.destroyComponent("+tagVar+");");
        }
        // AT_BEGIN and AT_END variables are declared and refreshed once, after doTag returns.
        syncVariables(node, varInfos, true, true, VariableInfo.AT_BEGIN);
        syncVariables(node, varInfos, true, true, VariableInfo.AT_END);
    }

    private void genClassicTag(Node.Tag node, String tagVar, boolean standAlone) throws IOException {
        Class tagClass = node.getTagClass();
        // Holds the int returned by doStartTag and later doEndTag, named after the handler
        // variable.
        String tagEvalVar = tagVar + "_eval"; //$NON-NLS-1
        VariableInfo[] varInfos = node.getVariableInfos();

        boolean isIterationTag = IterationTag.class.isAssignableFrom(tagClass);
        boolean isBodyTag = BodyTag.class.isAssignableFrom(tagClass);
        boolean isTryCatchFinally = TryCatchFinally.class.isAssignableFrom(tagClass);

        // The loop starts at the node itself, so a TryCatchFinally tag also counts as inside one.
        boolean insideTryCatchFinally = false;
        Node p = node;
        while (p != null) {
            if (p.isType(Node.EXTENSION_TAG)) {
                Class clz = ((Node.Tag)p).getTagClass();
                if (TryCatchFinally.class.isAssignableFrom(clz)) {
                    insideTryCatchFinally = true;
                    break;
                }
            }
            p = p.getParent();
        }

        // Variables are declared before doStartTag so they stay in scope after the tag's own
        // braces close.
        syncVariables(node, varInfos, true, false, VariableInfo.AT_BEGIN);
        syncVariables(node, varInfos, true, false, VariableInfo.AT_END);

        // A TryCatchFinally handler wraps its whole lifecycle so doCatch and doFinally can run.
        if (isTryCatchFinally) {
            out.plnI("try {"); //$NON-NLS-1
        }

        out.pln("int " +tagEvalVar+ " = " +tagVar+ ".doStartTag();"); //$NON-NLS-1
        syncVariables(node, varInfos, false, true, VariableInfo.AT_BEGIN);
        // Tags with no body only get doStartTag and doEndTag; otherwise the body is skipped at run
        // time when doStartTag returns SKIP_BODY.
        if (!node.isEmpty()) {
            out.plnI("if (" +tagEvalVar+ " != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {"); //$NON-NLS-1
            if (isBodyTag) {
                if (insideTryCatchFinally) {
                    out.plnI("try {"); //$NON-NLS-1
                }
                // Buffered evaluation pushes a BodyContent as out, hands it to the handler and
                // runs doInitBody before the first pass.
                out.plnI("if (" +tagEvalVar+ " == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED) {"); //$NON-NLS-1
                out.pln("out = _jspx_pageContext.pushBody();"); //$NON-NLS-1
                out.pln(tagVar + ".setBodyContent((javax.servlet.jsp.tagext.BodyContent)out);"); //$NON-NLS-1
                out.pln(tagVar + ".doInitBody();"); //$NON-NLS-1
                out.Opln("}"); //$NON-NLS-1
            }
    
            // The body runs at least once. NESTED and AT_BEGIN variables are refreshed at the
            // start of each pass, and iteration tags repeat while doAfterBody returns
            // EVAL_BODY_AGAIN.
            out.plnI("do {"); //$NON-NLS-1            
            syncVariables(node, varInfos, true, true, VariableInfo.NESTED);
            syncVariables(node, varInfos, false, true, VariableInfo.AT_BEGIN);
            generate(node.getFirstChild());
            if (isIterationTag) {
                out.Opln("} while (" +tagVar+ ".doAfterBody() == " +
                             "javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);"); //$NON-NLS-1
            } else {
                out.Opln("} while (false);"); //$NON-NLS-1
            }

            // The pushed body is popped after the loop. Inside a TryCatchFinally tag this happens
            // in a finally block, so out is restored even when the body throws.
            if (isBodyTag) {
                if (insideTryCatchFinally) {
                    out.OplnI("} finally {"); //$NON-NLS-1
                }
                out.plnI("if (" +tagEvalVar+ " == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED) {"); //$NON-NLS-1
                out.pln("out = _jspx_pageContext.popBody();"); //$NON-NLS-1
                out.Opln("}"); //$NON-NLS-1
                if (insideTryCatchFinally) {
                    out.Opln("}"); //$NON-NLS-1
                }
            }
            out.Opln("}"); //$NON-NLS-1
        }
    
        // Tags that are not TryCatchFinally are released and cleared right after doEndTag; the
        // others do this in the finally written below.
        out.pln(tagEvalVar + " = " + tagVar + ".doEndTag();"); //$NON-NLS-1
        if (!isTryCatchFinally) {
            out.pln(tagVar+".release();");
            if (context.getWebModule().isInjectionTarget(tagClass)) {
                out.pln("_jspx_pageContext.destroyComponent("+tagVar+");");
            }
            out.pln(tagVar+" = null;");
        }
        // The if has no braces, so the indent is raised for its single statement and lowered again
        // by out.O().
        out.plnI("if (" +tagEvalVar+ " == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)"); //$NON-NLS-1
        // SKIP_PAGE ends the page: tag files throw SkipPageException, pages return, and
        // stand-alone tag methods return false.
        if (context.isTagFile()) {
            out.pln("throw new javax.servlet.jsp.SkipPageException();"); //$NON-NLS-1
        } else {
            if (standAlone) {
                out.pln("return false;");
            } else {
                out.pln("return;"); //$NON-NLS-1
            }
        }
        out.O();

        // Any Throwable reaches doCatch, and doFinally, release and cleanup run on every path out
        // of the try.
        if (isTryCatchFinally) {
            out.OplnI("} catch (Throwable __$ex) {"); //$NON-NLS-1
            out.pln(tagVar + ".doCatch(__$ex);"); //$NON-NLS-1
            
            out.OplnI("} finally {"); //$NON-NLS-1
            out.pln(tagVar + ".doFinally();"); //$NON-NLS-1
            out.pln(tagVar+".release();");
            if (context.getWebModule().isInjectionTarget(tagClass)) {
                out.pln("_jspx_pageContext.destroyComponent("+tagVar+");");
            }
            out.pln(tagVar+" = null;");
            out.Opln("}"); //$NON-NLS-1
        }

        // After the tag ends, AT_END and AT_BEGIN variables get their final values from the page
        // attributes.
        syncVariables(node, varInfos, false, true, VariableInfo.AT_END);
        syncVariables(node, varInfos, false, true, VariableInfo.AT_BEGIN);
    }

    private void syncVariables(Node node, VariableInfo[] varInfos,
                               boolean declare, boolean update, int scope)
                                       throws IOException {
        // Scriptless pages have no Java code that could read these locals, so nothing is written.
        if (root.isScriptless()) {
            return;
        }

        // Only entries of the requested scope are handled on each call; callers call again once
        // per scope.
        for (VariableInfo varInfo : varInfos) {
            if (varInfo.getScope() != scope) {
                continue;
            }

            String varName = varInfo.getVarName();
            String varType = varInfo.getClassName();

            // A name already visible in this scope is not declared again, which would be a
            // duplicate local. A different type for the same name is logged as an error.
            if (varInfo.getDeclare() && declare) {
                VariableInfo formerVarInfo = node.findVariableInfo(varName);
                if (formerVarInfo != null) {
                    if (!varType.equals(formerVarInfo.getClassName())) {
                        log.error(node.getLocation(), "JSP_VARIABLE_REDEFINED", //$NON-NLS-1
                            varName, formerVarInfo.getClassName(), varType);
                    }

                } else {
                    // New nested variables are recorded on the tag itself, and the others on its
                    // parent, so later siblings find them.
                    if (scope == VariableInfo.NESTED) {
                        node.addVariableInfo(varInfo);
                    } else {
                        node.getParent().addVariableInfo(varInfo);
                    }
                    out.pln(varType + " " + varName + ";"); //$NON-NLS-1
                }
            }

            // For example, an item of type java.lang.String gives: item =
            // (java.lang.String)_jspx_pageContext.findAttribute("item");.
            if (update) {
                out.pln(varName + " = (" + varType + ")_jspx_pageContext.findAttribute(\"" +varName+ "\");"); //$NON-NLS-1
            }
        }
    }

    //-----------------------------------------------------------------------

    private void genSetTagAttribute(Node.Tag node, String tagVar, String attName) throws IOException {
        // A declared attribute needs a setter on the handler class; a missing one is logged and
        // the attribute is skipped.
        TagInfo taginfo = node.getTagInfo();
        Node.Attribute attValue = node.getAttributeNode(attName);

        TagAttributeInfo attInfo = null;
        Method setter = null;

        attInfo = node.getTagAttributeInfo(attName);
        if (attInfo != null) {
            setter = JspRuntime.getWriteMethod(node.getTagClass(), attInfo.getName());
            if (setter == null) {
                log.error(attValue.getLocation(), "JSP_ATTRIBUTE_SETTER_NOT_FOUND", attName); //$NON-NLS-1
                return;
            }
        }

        // An undeclared attribute becomes setDynamicAttribute only when the tag allows dynamic
        // attributes and the class implements DynamicAttributes; otherwise nothing is written.
        if (attInfo == null) {
            if (taginfo.hasDynamicAttributes() &&
                    DynamicAttributes.class.isAssignableFrom(node.getTagClass())) {
                if (attValue.isAction()) {
                    genAttributeAction(attValue);
                }
                out.pln(tagVar + ".setDynamicAttribute("
                        +getQuotedString(attValue.getUrn())+", " //$NON-NLS-1
                        +"\"" +attName+ "\", " //$NON-NLS-1
                        +translateAttribute(node, attValue, Object.class)+ ");"); //$NON-NLS-1
            }
            return;
        }

        // A fragment attribute passes a new fragment instance to its setter instead of a value.
        if (attValue.isFragment()) {
            int discriminator = registerFragment(attValue);
            out.p(tagVar + "." +setter.getName()+ "(new " +FRAGMENT_TYPE+ "(_jspx_pageContext, " +discriminator+ ", " +tagVar); //$NON-NLS-1
            if (context.useDataFile() || context.useCharArray()) {
                out.p(", _jspx_tt"); //$NON-NLS-1
            }
            out.pln("));"); //$NON-NLS-1
            return;
        }

        // The value is translated to the setter's parameter type. For example, setCount(int) with
        // the literal "5" converts while compiling and writes tag.setCount(5);.
        Class attType = setter.getParameterTypes()[0];

        if (attValue.isAction()) {
            genAttributeAction(attValue);
        }

        out.pln(tagVar + "." + setter.getName() +
                "(" + translateAttribute(node, attValue, attType) + ");");
    }

    private String getScopeString(Node node, String att) {
        String scope = node.getAttribute(att);
        // Matching ignores case, so "Session" gives "PageContext.SESSION_SCOPE". A missing scope
        // means page scope, and an unknown one logs a warning and also falls back to page scope.
        if (scope == null) {
            return "PageContext.PAGE_SCOPE"; //$NON-NLS-1
        } else if (scope.equalsIgnoreCase("page")) { //$NON-NLS-1
            return "PageContext.PAGE_SCOPE"; //$NON-NLS-1
        } else if (scope.equalsIgnoreCase("request")) { //$NON-NLS-1
            return "PageContext.REQUEST_SCOPE"; //$NON-NLS-1
        } else if (scope.equalsIgnoreCase("session")) { //$NON-NLS-1
            return "PageContext.SESSION_SCOPE"; //$NON-NLS-1
        } else if (scope.equalsIgnoreCase("application")) { //$NON-NLS-1
            return "PageContext.APPLICATION_SCOPE"; //$NON-NLS-1
        } else {
            log.warning(node.getLocation(), "JSP_ILLEGAL_SCOPE_VALUE", //$NON-NLS-1
                node.getTagName(), scope);
            return "PageContext.PAGE_SCOPE"; //$NON-NLS-1
        }
    }

    //-----------------------------------------------------------------------
    @Override
    public void visitNode(Node node) throws IOException {
        // Reached for node types without a specific visit method; the logged error later makes
        // generate() delete the file.
        log.error(node.getLocation(), "JSP_UNKNOWN_TAG", node.getTagName()); //$NON-NLS-1
    }

    //-----------------------------------------------------------------------

    protected void genAttributeActions(Node node) throws IOException {
        // Must run before the attributes are translated, since translateAttribute reads the temp
        // variable that genAttributeAction stores.
        for (Node.Attribute attr : node.getAttributes()) {
            if (attr.isAction()) {
                genAttributeAction(attr);
            }
        }
    }

    private void genAttributeAction(Node.Attribute attr) throws IOException {
        begin(attr);

        // Temp names are unique per generator. For example, an attribute named page gives
        // _jspx_temp_page_0 and then _jspx_temp_page_1.
        String var = makeTempVariableName(attr.getName());
        // The body is rendered into a pushed BodyContent, captured as a String and popped, so it
        // never reaches the real output.
        out.pln("out = _jspx_pageContext.pushBody();"); //$NON-NLS-1
        generate(attr.getFirstChild());
        out.pln("String " +var+ " = ((javax.servlet.jsp.tagext.BodyContent)out).getString();"); //$NON-NLS-1
        out.pln("out = _jspx_pageContext.popBody();"); //$NON-NLS-1

        // From now on translateAttribute uses this variable name instead of the attribute's value.
        attr.setValueAction(var);

        end(attr);
    }

    //-----------------------------------------------------------------------

    /**
     * Translates the given attribute.
     */
    protected String translateAttribute(Node node, Node.Attribute attr, Class type) throws IOException {
        // jsp:attribute values are the temp String variable, converted to the target type at run
        // time when needed.
        if (attr.isAction()) {
            return translateStringValue(attr.getValueAction(), type);
        }

        // Records whether the raw value holds a "<%=" part. unescapeAttributeValue then turns such
        // a value into Java source, which the static path must not quote again.
        boolean containValue = ((attr.getValue() != null) && (attr.getValue().indexOf("<%=") != -1));
        String value = unescapeAttributeValue(node, attr.getValue());
        if (attr.isScriptingExpression()) {
            return translateScrptingExpression(value);

        } else if (attr.isELExpression()) {
            // EL attributes are translated from the raw value, not the unescaped one.
            return translateImmediateExpression(node, attr.getValue(), type);


        } else if (attr.isDeferredELExpression()) {
            return translateDeferredExpression(node, attr, value);

        } else {
            return translateStaticAttribute(attr, value, type, containValue);
        }
    }

    /**
     * Drops the backslash before ', " and \ and keeps every other backslash. For example, a\"b\nc
     * becomes a"b\nc, and a lone trailing backslash stays.
     */
    private String translateScrptingExpression(String value) {
        StringBuffer buffer = new StringBuffer();
        CharArrayReader reader = new CharArrayReader(value.toCharArray());
        int c = 0;
        try {
            while (c != -1) {
                c = reader.read();
                switch (c) {
                case -1:
                    break;
                case '\\':
                    c = reader.read();
                    if (c != '\'' && c != '\"' && c != '\\') {
                        buffer.append("\\"); //$NON-NLS-1
                        if (c != -1) {
                            buffer.append((char)c);
                        }
                    } else {
                        buffer.append((char)c);
                    }
                    break;
                default:
                    buffer.append((char)c);
                    break;
                }
            }
        } catch (IOException ex) {
        }

        return buffer.toString();
    }

    private String translateImmediateExpression(Node node, String value, Class type) {
        try {
            // The parse only checks the expression and binds functions. On error the raw value is
            // returned and the error is logged.
            ELNode el = Parser.parse(value, context.isEliteKeywordsAllow());
            el.applyFunctionMapper(fnMapperGen);
        } catch (ELException ex) {
            log.error(node.getLocation(), "JSP_ERROR_IN_EL", ex.getMessage()); //$NON-NLS-1
            return value;
        }

        // Array types need source syntax in the class literal, which toJavaSourceType provides.
        String typeName = toJavaSourceType(type.getName());
        String result = translateMixingEL(value, ", " + typeName + ".class)"); //$NON-NLS-1

        // Primitive targets are unboxed through their wrapper class. For example, int and ${n}
        // give ((java.lang.Integer)...evaluateExpression(_jspx_pageContext, "${n}",
        // int.class)).intValue().
        if (type.isPrimitive()) {
            String boxedTypeName = Utils.getWrapperClass(type).getName();
            result = "((" + boxedTypeName + ")" + result + ")." + typeName + "Value()"; //$NON-NLS-1

        } else if (type != Object.class) {
            result = "(" + typeName + ")" + result; //$NON-NLS-1
        }

        return result;
    }

    /**
     * Splits a value into literal text, raw "<%= %>" code and EL parts joined with " + ". An EL
     * part runs up to the next "<%=" or the end, so "a${x}b" becomes "a" +
     * ...evaluateExpression(_jspx_pageContext, "${x}b", T.class).
     */
    private static String translateMixingEL(String value, String postfix) {
        int expPos1 = value.indexOf("<%="); //$NON-NLS-1
        int expPos2 = value.indexOf("%>"); //$NON-NLS-1
        int elPos1 = findElPosInAttributeValue(value);
        int len = value.length();
        int subLength = 0;
        StringBuffer sbf = new StringBuffer();
        while (len > 0) {
            // Code between "<%=" and "%>" is copied without quotes, and the scan continues after
            // "%>".
            if (expPos1 == 0) {
                sbf.append(value.substring(3, expPos2));
                value = value.substring(expPos2+2);
            } else if (elPos1 == 0){
                if (expPos1 == -1){
                    sbf.append(JSP_RUNTIME + ".evaluateExpression(_jspx_pageContext, " + getQuotedString(value) + postfix); //$NON-NLS-1
                    return sbf.toString();
                }
                sbf.append(JSP_RUNTIME + ".evaluateExpression(_jspx_pageContext, " + getQuotedString(value.substring(0, expPos1)) + postfix); //$NON-NLS-1
                value = value.substring(expPos1);
            } else {
                // Remaining text with no expression and no EL is closed as a final literal.
                if (expPos1 == -1 && elPos1 == -1) {
                    sbf.append("\"" + value + "\""); //$NON-NLS-1
                    return sbf.toString();
                }
                // Leading literal text is cut at whichever of "<%=" or "${" comes first.
                if (expPos1 != -1 && elPos1 != -1) {
                    subLength = expPos1 < elPos1 ? expPos1 : elPos1;
                } else if (expPos1 == -1) {
                    subLength = elPos1;
                } else if (elPos1 == -1) {
                    subLength = expPos1;
                }
                sbf.append(getQuotedString(value.substring(0,subLength)));
                value = value.substring(subLength);
            }
            // Positions are computed again on the shortened value. " + " is added only when more
            // text remains.
            expPos1 = value.indexOf("<%="); //$NON-NLS-1
            expPos2 = value.indexOf("%>"); //$NON-NLS-1
            elPos1 = findElPosInAttributeValue(value);
            len = value.length();
            if (len > 0) {
                sbf.append(" + "); //$NON-NLS-1
            }
        }
        return sbf.toString();
    }

    /**
     * Returns the index of the first "${" that has at least one character after it. A backslash
     * skips the next character, so an escaped "\${" is not counted; for example, "\${a}${b}" gives
     * 5.
     */
    private static int findElPosInAttributeValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '$') {
                if (i + 2 < value.length() && value.charAt(i+1) == '{') {
                    return i;
                }
            } else if (c == '\\') {
                i++;
            } else {
                sb.append(c);
            }
        }
        return -1;
    }

    private static String toJavaSourceType(String type) {
        // Non-array names from Class.getName are already valid source text.
        if (type.charAt(0) != '[') {
            return type;
        }
        // Counts leading '[' and maps the element code. For example, "[[I" becomes int[][] and
        // "[Ljava.lang.String;" becomes java.lang.String[].
        int dims = 1;
        String t = null;
        for (int i = 1; i < type.length(); i++) {
            if (type.charAt(i) == '[') {
                dims++;
                continue;
            }
            switch (type.charAt(i)) {
            case 'Z':
                t = "boolean"; //$NON-NLS-1
                break;
            case 'B':
                t = "byte"; //$NON-NLS-1
                break;
            case 'C':
                t = "char"; //$NON-NLS-1
                break;
            case 'D':
                t = "double"; //$NON-NLS-1
                break;
            case 'F':
                t = "float"; //$NON-NLS-1
                break;
            case 'I':
                t = "int"; //$NON-NLS-1
                break;
            case 'J':
                t = "long"; //$NON-NLS-1
                break;
            case 'S':
                t = "short"; //$NON-NLS-1
                break;
            case 'L':
                t = type.substring(i + 1, type.indexOf(';'));
                break;
            }
            break;
        }
        StringBuffer resultType = new StringBuffer(t);
        for (; dims > 0; dims--) {
            resultType.append("[]"); //$NON-NLS-1
        }
        return resultType.toString();
    }

    private String translateDeferredExpression(Node node, Node.Attribute attr, String value) {
        ELNode el;
        try {
            el = Parser.parse(value, context.isEliteKeywordsAllow());
            el.applyFunctionMapper(fnMapperGen);
        } catch (ELException ex) {
            log.error(node.getLocation(), "JSP_ERROR_IN_EL", ex.getMessage()); //$NON-NLS-1
            return value;
        }

        // The node is cast to a tag, since deferred attributes are found through the tag's
        // attribute info.
        TagAttributeInfo info = ((Node.Tag)node).getTagAttributeInfo(attr.getName());

        // A deferred value becomes a getValueExpression call whose expected type defaults to
        // java.lang.Object.
        if (info.isDeferredValue()) {
            String valueType = info.getExpectedTypeName();
            if (valueType == null || valueType.length() == 0) {
                valueType = "java.lang.Object"; //$NON-NLS-1
            }

            StringBuffer buf = new StringBuffer();
            buf.append("_jspx_pageContext.getValueExpression("); //$NON-NLS-1
            buf.append(getQuotedString(value)).append(", "); //$NON-NLS-1
            buf.append(valueType).append(".class)"); //$NON-NLS-1
            return buf.toString();
        }

        if (info.isDeferredMethod()) {
            String signature = info.getMethodSignature();

            String valueType;
            String[] paramTypes;
            // A method signature such as "java.lang.String run(int, java.lang.String)" gives the
            // return type java.lang.String and the parameter types int and java.lang.String.
            if (signature == null || signature.length() == 0) {
                valueType = "java.lang.Object"; //$NON-NLS-1
                paramTypes = new String[0];
            } else {
                valueType = parseMethodReturnType(node, signature);
                paramTypes = parseMethodParameters(node, signature);
            }

            // Literal text given as a method expression must coerce to the return type at compile
            // time; void or a failed coercion is logged as an error.
            if (el instanceof ELNode.LITERAL) {
                try {
                    Class expectedType = Utils.findClass(valueType, context.getClassLoader());
                    if (expectedType == void.class) {
                        log.error(node.getLocation(), "JSPRT_COERCE_ERROR", "java.lang.String", "void"); //$NON-NLS-1 //$NON-NLS-2
                    } else if (expectedType != Object.class && expectedType != String.class) {
                        Coercion.coerce(value, expectedType);
                    }
                } catch (Exception ex) {
                    log.error(node.getLocation(), "JSPRT_COERCE_ERROR", "java.lang.String", valueType); //$NON-NLS-1 //$NON-NLS-2
                }
            }

            // For example: _jspx_pageContext.getMethodExpression("#{...}", java.lang.String.class,
            // new Class[] {int.class}), or new Class[0] when there are no parameters.
            StringBuffer buf = new StringBuffer();
            buf.append("_jspx_pageContext.getMethodExpression("); //$NON-NLS-1
            buf.append(getQuotedString(value)).append(", "); //$NON-NLS-1
            buf.append(valueType).append(".class, "); //$NON-NLS-1
            if (paramTypes.length == 0) {
                buf.append("new Class[0])"); //$NON-NLS-1
            } else {
                buf.append("new Class[] {"); //$NON-NLS-1
                for (int i = 0; i < paramTypes.length; i++) {
                    if (i > 0) {
                        buf.append(", "); //$NON-NLS-1
                    }
                    buf.append(paramTypes[i]).append(".class"); //$NON-NLS-1
                }
                buf.append("})"); //$NON-NLS-1
            }
            return buf.toString();
        }

        assert false; // should not reach here
        return ""; //$NON-NLS-1
    }

    private String translateStaticAttribute(Node.Attribute attr, String value, Class type) {
        return translateStaticAttribute(attr, value, type, false);
    }

    private String translateStaticAttribute(Node.Attribute attr, String value, Class type,
            boolean containValue) {
        String result;

        // For Object or String targets the value is quoted as a literal, unless it already became
        // Java source from a "<%=" part.
        if (type == Object.class || type == String.class) {
            result = value;
            if (!containValue) {
                result = getQuotedString(value);
            }

        } else {
            String evalStr = null;
            try {
                // Other types are converted while compiling and written as a literal. For example,
                // a boolean target and "true" give true, and an Integer target and "7" give new
                // Integer(7).
                Object obj = JspRuntime.convert(value, type);
                if (obj != null) {
                    evalStr = convertString(type, obj);
                }

            } catch (Exception ex) {
                log.rawWarning(attr.getLocation(), ex.getMessage());
            }
            if (evalStr != null) {
                result = evalStr;

            } else {
                // When compile-time conversion fails or gives null, the quoted text is converted
                // at run time instead; a failure is logged only as a warning.
                result = translateStringValue(getQuotedString(value), type);
            }
        }

        return result;
    }

    private static String translateStringValue(String value, Class type) {
        // Leaves Object, String and null targets unchanged. For example, _jspx_temp_x_0 with an
        // int target becomes ((java.lang.Integer)JspRuntime.convert(_jspx_temp_x_0,
        // int.class)).intValue(), with the runtime class fully qualified.
        if (type != null && type != Object.class && type != String.class) {
            String typeName = type.getName();
            value = JSP_RUNTIME + ".convert(" + value + ", " + typeName + ".class)"; //$NON-NLS-1

            if (type.isPrimitive()) {
                String boxedTypeName = Utils.getWrapperClass(type).getName();
                value = "((" + boxedTypeName + ")" + value + ")." + typeName + "Value()"; //$NON-NLS-1

            } else {
                value = "(" + typeName + ")" + value; //$NON-NLS-1
            }
        }
        return value;
    }

    /**
     * Turns an attribute value into source form: a value that is a single "<%= expr %>" becomes
     * just expr; mixed values become a concatenation such as "ab"+expr; then "<\%" and "%\>" lose
     * their backslash, and &apos; and &quot; are decoded.
     */
    private String unescapeAttributeValue(Node node, String value) {
        StringBuffer sb = new StringBuffer();

        int pos1 = value.indexOf("<%="); //$NON-NLS-1
        int pos2 = value.indexOf("%>"); //$NON-NLS-1
        // A value that is exactly one "<%= ... %>" returns just the code inside.
        if (pos1 == 0 && pos2 == value.length() - 2) { //$NON-NLS-1
            return value.substring(3, value.length() - 2);
        }

        StringBuffer buf = new StringBuffer();
        String tmp = value;
        // Each literal prefix is quoted and followed by its expression. For example, ab<%=x%>cd
        // becomes "ab"+x+"cd".
        do {
            if (pos1 < 0 || pos1 >= pos2) {
                break;
            }
            if (buf.length() > 0) {
                buf.append('+');
            }
            buf.append(enquote(tmp.substring(0, pos1)));
            buf.append('+');
            buf.append(tmp.substring(pos1 + 3, pos2));
            tmp = tmp.substring(pos2 + 2);
            pos1 = tmp.indexOf("<%="); //$NON-NLS-1
            pos2 = tmp.indexOf("%>"); //$NON-NLS-1
        } while ((pos1 != -1) && (pos2 + 2 <= tmp.length()));
        if (buf.length() > 0) {
            if (tmp.length() > 0) {
                buf.append('+');
                buf.append(enquote(tmp));
            }
            value = buf.toString();
        }

        int prev = 0;
        int pos = 0;
        // Removes the backslash from each "<\%" or "%\>". For example, a<\%b becomes a<%b, and the
        // loop ends when neither pattern is found, the only case where both indexes are equal.
        while (true) {
            pos1 = value.indexOf("<\\%", pos); //$NON-NLS-1
            pos2 = value.indexOf("%\\>", pos); //$NON-NLS-1

            if (pos1 == pos2) {
                sb.append(value.substring(prev));
                break;
            }

            // pos points just past the first character of the nearer match, which is the
            // backslash. Text up to it is copied, and prev then moves past the backslash.
            pos = 1 + ((pos2 != -1 && (pos1 < 0 || pos1 >= pos2)) ? pos2 : pos1);
            sb.append(value.substring(prev, pos));
            prev = ++pos;
        }
        value = sb.toString();

        // Entity decoding runs last and replaces every occurrence. For example, it&apos;s becomes
        // it's.
        while ((pos = value.indexOf("&apos;")) != -1) { //$NON-NLS-1
            value = value.substring(0, pos) + "\'" + value.substring(pos + 6); //$NON-NLS-1
        }
        while ((pos = value.indexOf("&quot;")) != -1) { //$NON-NLS-1
            value = value.substring(0, pos) + "\"" + value.substring(pos + 6); //$NON-NLS-1
        }

        return value;
    }

    private String parseMethodReturnType(Node node, String signature) {
        // The return type is the text before the first space; a signature without a space is
        // logged and falls back to java.lang.Object.
        int sep = signature.indexOf(' ');
        if (sep == -1) {
            log.error(node.getLocation(), "JSP_INVALID_METHOD_SIGNATURE", signature); //$NON-NLS-1
            return "java.lang.Object"; //$NON-NLS-1
        }
        return signature.substring(0, sep).trim();
    }

    private String[] parseMethodParameters(Node node, String signature) {
        // Parameters are read between the first '(' and the first ')' and split on commas and
        // trimmed. "()" gives none, and a missing or misplaced bracket is logged.
        int start = signature.indexOf('(');
        int end = signature.indexOf(')');
        if (start == -1 || start >= end) {
            log.error(node.getLocation(), "JSP_INVALID_METHOD_SIGNATURE", signature); //$NON-NLS-1
            return new String[0];
        }

        signature = signature.substring(start + 1, end).trim();
        if (signature.length() == 0) {
            return new String[0];
        }

        String[] parameters = signature.split(","); //$NON-NLS-1
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = parameters[i].trim();
        }
        return parameters;
    }

    protected static String convertString(Class type, Object value) {
        if (value == null) {
            // Turns a converted value into Java source. Wrapper targets get a constructor call,
            // primitive targets get a literal with a cast or suffix, and other value types return
            // null.
            return "null"; //$NON-NLS-1
        } else if (value instanceof String) {
            return getQuotedString((String)value);

        } else if (value instanceof Boolean) {
            if (type == Boolean.class) {
                return "new Boolean(" +value+ ")"; //$NON-NLS-1
            }
            return value.toString();

        } else if (value instanceof Byte) {
            // For example, a Byte 3 gives ((byte)3) for a byte target and new Byte((byte)3) for a
            // Byte target.
            if (type == Byte.class) {
                return "new Byte((byte)" +value+ ")"; //$NON-NLS-1
            }
            return "((byte)" +value+ ")"; //$NON-NLS-1

        } else if (value instanceof Character) {
            if (type == Character.class) {
                return "new Character((char)" +"\'" +value+ "\'" +")"; //$NON-NLS-1
            }
            return "((char)" +"\'" +value+ "\'" +")"; //$NON-NLS-1

        } else if (value instanceof Integer) {
            if (type == Integer.class) {
                return "new Integer(" +value+ ")"; //$NON-NLS-1
            }
            return value.toString();

        } else if (value instanceof Short) {
            if (type == Short.class) {
                return "new Short((short)" +value+ ")"; //$NON-NLS-1
            }
            return "((short)" +value+ ")"; //$NON-NLS-1

        } else if (value instanceof Long) {
            // Long and float literals need the l and f suffixes. For example, 5 gives 5l and new
            // Long(5l).
            if (type == Long.class) {
                return "new Long(" +value+ "l)"; //$NON-NLS-1
            }
            return value.toString() + "l"; //$NON-NLS-1

        } else if (value instanceof Double) {
            if (type == Double.class) {
                return "new Double(" +value+ ")"; //$NON-NLS-1
            }
            return value.toString();

        } else if (value instanceof Float) {
            if (type == Float.class) {
                return "new Float(" +value+ "f)"; //$NON-NLS-1
            }
            return value.toString() + "f"; //$NON-NLS-1

        } else if (value instanceof Enum) {
            // An enum constant is written as the target type's name plus the constant name.
            return  type.getName() + "." + ((Enum)value).name(); //$NON-NLS-1
        }

        return null;
    }

    //-----------------------------------------------------------------------

    protected void makeNodeList(Node start, int expectedType, List<Node> nodeList) {
        // The type filter is passed on unchanged: generate passes -1 and genFragments passes
        // Node.EXTENSION_TAG.
        NodeListCreator creator = new NodeListCreator(nodeList, expectedType);
        creator.scan(start);
    }

    /**
     * Never reset, so every temp name within one generated file is distinct.
     */
    private int tempVariableCounter = 0;

    protected String makeTempVariableName(String baseName) {
        StringBuffer buf = new StringBuffer("_jspx_temp_"); //$NON-NLS-1
        buf.append(baseName);
        buf.append("_");
        buf.append(tempVariableCounter++);
        return buf.toString();
    }

    private int tagVariableCounter = 0;

    /**
     * Keeps identifier characters, turns ':' into "__" and writes any other character as _hex_.
     * For example, "my:for-each" becomes _jspx_tag_my__for_2d_each_0.
     */
    protected String makeTagVariableName(Node.Tag node) {
        String tagName = node.getTagName();
        StringBuffer buf = new StringBuffer("_jspx_tag_"); //$NON-NLS-1
        for (int i = 0; i < tagName.length(); i++) {
            char c = tagName.charAt(i);
            if (Character.isJavaIdentifierPart(c)) {
                buf.append(c);
            } else if (c == ':') {
                buf.append("__"); //$NON-NLS-1
            } else {
                buf.append('_'); //$NON-NLS-1
                buf.append(Integer.toHexString(c));
                buf.append('_'); //$NON-NLS-1
            }
        }
        buf.append('_'); //$NON-NLS-1
        buf.append(tagVariableCounter++);
        return buf.toString();
    }

    /**
     * Writes a Java string literal, escaping quotes, backslashes, newlines, carriage returns and
     * tabs, and copying every other character as is. For example, a"b becomes "a\"b".
     */
    protected static void enquote(Writer out, char[] chars, int off, int len) throws IOException {
        out.write('"');
        for (int i = 0; i < len; i++) {
            char c;
            switch (c = chars[i + off]) {
            case '\"': // quotation mark U+0022
                out.write("\\\""); //$NON-NLS-1
                break;

            case '\\': // reverse solidus U+005C
                out.write("\\\\"); //$NON-NLS-1
                break;

            case '\n': // line feed U+000A
                out.write("\\n"); //$NON-NLS-1
                break;

            case '\r': // carriage return U+000D
                out.write("\\r"); //$NON-NLS-1
                break;

            case '\t': // character tabulation U+0009
                out.write("\\t"); //$NON-NLS-1
                break;

            default:
                out.write(c);
                break;
            }
        }
        out.write('"');
    }

    /**
     * Null is written as the bare word null, not as a quoted string.
     */
    protected static void enquote(Writer out, String s) throws IOException {
        if (s == null) {
            out.write("null"); //$NON-NLS-1
        } else {
            enquote(out, s, 0, s.length());
        }
    }

    protected static void enquote(Writer out, String s, int off, int len) throws IOException {
        out.write('"');
        for (int i = 0; i < len; i++) {
            char c;
            switch (c = s.charAt(i + off)) {
            case '\"': // quotation mark U+0022
                out.write("\\\""); //$NON-NLS-1
                break;

            case '\\': // reverse solidus U+005C
                out.write("\\\\"); //$NON-NLS-1
                break;

            case '\n': // line feed U+000A
                out.write("\\n"); //$NON-NLS-1
                break;

            case '\r': // carriage return U+000D
                out.write("\\r"); //$NON-NLS-1
                break;

            case '\t': // character tabulation U+0009
                out.write("\\t"); //$NON-NLS-1
                break;

            default:
                out.write(c);
                break;
            }
        }
        out.write('"');
    }

    /**
     * Returns possible quoted string.
     *
     * @param src source string
     * @return quoted string
     */
    private static String enquote(String src) {
        // Builds in memory the same escaped literal that the Writer overloads produce.
        StringBuilder builder = new StringBuilder();
        int len =  src.length();

        builder.append('\"');
        for (int i = 0; i < len; i++) {
            char c;
            switch (c = src.charAt(i)) {
                case '\"': // quotation mark U+0022
                    builder.append("\\\""); //$NON-NLS-1
                    break;

                case '\\': // reverse solidus U+005C
                    builder.append("\\\\"); //$NON-NLS-1
                    break;

                case '\n': // line feed U+000A
                    builder.append("\\n"); //$NON-NLS-1
                    break;

                case '\r': // carriage return U+000D
                    builder.append("\\r"); //$NON-NLS-1
                    break;

                case '\t': // character tabulation U+0009
                    builder.append("\\t"); //$NON-NLS-1
                    break;

                default:
                    builder.append(c);
            }
        }

        builder.append('\"');
        return builder.toString();
    }

    /**
     * Null becomes the source text null; any other string becomes an escaped, quoted literal.
     */
    protected static String getQuotedString(String val) {
        if (val == null) {
            return "null"; //$NON-NLS-1
        }

        // A StringWriter does not throw IOException, so the catch only satisfies the compiler.
        try {
            StringWriter w = new StringWriter();
            enquote(w, val);
            return w.toString();

        } catch (IOException ex) {
            // That should not happen
            throw new InternalError();
        }
    }

    /**
     * generateTag uses this to keep tags inline instead of moving them into separate methods.
     */
    abstract protected boolean isTagFile();
}
