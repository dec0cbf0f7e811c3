package com.fensalor.web.jsp.util;

/**
 * A TargetLocation is the corresponding location in the java file for
 * javac type error messages so they can be mapped back to the JSP file.
 *
 */
public class TargetLocation {

    /**
     * The source location is needed by getSourceFile and getSourceLine, which fail with a null
     * source.
     */
    private Location source;
    private String innerClass;
    private int startLine;
    private int endLine;

    /**
     * Creates a location in the compiled java class rather than the
     * source; used for general mapping of java errors back to the source.
     *
     * @param source  The source location as known
     * @param line    The java line in the servlet that corresponds to the source
     */
    public TargetLocation(Location source, int line) {
        this.source = source;
        // A single-line mapping has the same start and end line.
        this.endLine = line;
        this.startLine = line;
    }

    /**
     * Creates a location in the compiled java class rather than the
     * source; used for mapping source nodes that are represented by
     * multiple lines.
     *
     * @param source  The source location as known
     * @param startLine The beginning java line in the servlet that corresponds
     *                  to the source
     * @param endLine   The ending java line in the servlet that corresponds
     *                  to the source
     */
    public TargetLocation(Location source, int startLine, int endLine) {
        // Nothing here checks that startLine is no greater than endLine.
        this.source = source;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    /**
     * Gets the source file name.
     *
     * @return The source file name
     */
    public String getSourceFile() {
        return source.getFile();
    }

    /**
     * Gets the line number of the source locations
     *
     * @return The line number
     */
    public int getSourceLine() {
        return source.getLine();
    }

    /**
     * Returns the classname of the generated inner class containing the code
     * from this source location
     *
     * @return name for the generated inner class
     */
    public String getInnerClass() {
        // This is null until setInnerClass is called.
        return innerClass;
    }

    /**
     * Sets the classname of the generated inner class containing the code
     * from this source location
     *
     */
    public void setInnerClass(String innerClass) {
        this.innerClass = innerClass;
    }

    /**
     * Gets the starting line in the java file of the source locations
     *
     * @return The start line number for the target file
     */
    public int getTargetStartLine() {
        return startLine;
    }

    /**
     * Set the starting line in the java file for the source locations
     *
     * @param line The target line number to set
     */
    public void setTargetStartLine(int line) {
        this.startLine = line;
    }

    /**
     * Gets the ending line in the java file of the source locations
     *
     * @return The end line number for the target file
     */
    public int getTargetEndLine() {
        return endLine;
    }

    /**
     * Set the ending line in the java file for the source locations
     *
     * @param line The target end line number to set
     */
    public void setTargetEndLine(int line) {
        this.endLine = line;
    }

}
