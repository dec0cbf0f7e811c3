// Stand-in: the server was written against an EL library that is not available; this class keeps
// only the members the server calls, on top of javax.el.
package org.operamasks.el.compat;

import javax.el.ELContext;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.VariableResolver;

/**
 * Old-style (JSP 2.0) variable resolver over the EL resolver of a JSP context.
 */
public class VariableResolverImpl implements VariableResolver {
    private final JspContext context;

    public VariableResolverImpl(JspContext context) {
        this.context = context;
    }

    public Object resolveVariable(String name) throws ELException {
        ELContext elContext = context.getELContext();
        try {
            return elContext.getELResolver().getValue(elContext, null, name);
        } catch (javax.el.ELException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
    }
}
