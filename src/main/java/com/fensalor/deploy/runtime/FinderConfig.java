/*
 * Reads and writes the finder element of a CMP 1.x bean. It holds the method name and parameter
 * types in an EJBMethod and the SQL clause as trimmed text. The writer emits the elements in the
 * same order the constructor reads them.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;

/**
 * The SQL condition of a finder method of a CMP 1.x entity bean, from the configuration:
 * finder with method-name, method-params and sql-clause.
 */
public class FinderConfig {
    private EJBMethod method = new EJBMethod();
    private String sqlClause;

    public FinderConfig(XmlReader in) throws IOException, ScanException {
        in.takeStart("finder");
        method.readNamedMethod(in);
        // Whitespace inside the clause is read as is; only the leading and trailing whitespace is
        // trimmed.
        sqlClause = in.takeLeaf("sql-clause", XmlReader.WS_PRESERVE).trim();
        in.takeEnd("finder");
    }

    public EJBMethod getMethod() {
        return method;
    }

    public String getSQLClause() {
        return sqlClause;
    }

    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("finder");
        out.writeTaggedText("method-name", method.getName());
        String[] params = method.getParameterTypeNames();
        // A null parameter list writes no method-params element, while an empty array writes an
        // empty one.
        if (params != null) {
            out.writeStartTag("method-params");
            for (String p : params)
                out.writeTaggedText("method-param", p);
            out.writeEndTag("method-params");
        }
        out.writeTaggedText("sql-clause", sqlClause);
        out.writeEndTag("finder");
    }
}
