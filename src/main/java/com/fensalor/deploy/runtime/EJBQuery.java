package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * A query element of a CMP 2.x entity bean: the finder or select method and its EJB QL. The
 * result type is 1 for Local and 2 for Remote.
 */
public class EJBQuery {
    private EJBMethod queryMethod = new EJBMethod();
    /**
     * Stays 1 (Local) unless result-type-mapping is exactly "Remote". A missing element or any
     * other value is treated as Local.
     */
    private int resultType = 1;
    private String queryString;

    public EJBQuery(XmlReader in) throws IOException, ScanException {
        in.takeStart("query");
        Descriptor.skipDescription(in);
        in.takeStart("query-method");
        queryMethod.readNamedMethod(in);
        in.takeEnd("query-method");
        String s = in.peekLeaf("result-type-mapping");
        if ("Remote".equals(s))
            resultType = 2;
        // Whitespace inside the EJB QL is preserved. Only leading and trailing space is trimmed.
        queryString = in.takeLeaf("ejb-ql", XmlReader.WS_PRESERVE).trim();
        in.takeEnd("query");
    }

    public EJBMethod getQueryMethod() {
        return queryMethod;
    }

    public int getResultType() {
        return resultType;
    }

    public String getQueryString() {
        return queryString;
    }
}
