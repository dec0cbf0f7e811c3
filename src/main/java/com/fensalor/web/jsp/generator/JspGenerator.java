package com.fensalor.web.jsp.generator;

import java.io.IOException;

/**
 * The JSP code generator used to generate Java source for JSP page/tag
 * and data file for template text.
 *
 * This class takes a JSP context object and generates Java servlet source
 * for the JSP page/tag. At the same time, the template text data in the
 * JSP page/tag is placed into a *.dat file, which is also output to the
 * specified output directory.
 */
public final class JspGenerator {
    /**
     * The generator visitor used to do the real work for
     * page-generator/tag-generator.
     */
    private JspGeneratorVisitor visitor;

    /**
     * Retrieves the page-generator/tag-generator for the specific compilation
     * context.
     */
    public static JspGenerator getJspGenerator(JspCompilationContext context) {
        // Tag files get the tag visitor. Every other context gets the page visitor.
        JspGeneratorVisitor visitor;
        if (context.isTagFile()) {
            visitor = new TagFileGeneratorVisitor(context);
        } else {
            // default is page generator.
            visitor = new JspPageGeneratorVisitor(context);
        }
        // The constructor is private, so instances are only made here with a visitor already
        // chosen.
        return new JspGenerator(visitor);
    }

    private JspGenerator(JspGeneratorVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Generates the java source code and template data file.
     *
     * @throws IOException if i/o errors occur when writing the java source
     * code or data file.
     */
    public void generate() throws IOException {
        // All source and data-file output is done by the chosen visitor. This class only forwards
        // to it.
        visitor.generate();
    }
}
