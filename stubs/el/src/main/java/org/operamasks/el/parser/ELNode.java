// Stand-in: the server was written against an EL library that is not available; this class keeps
// only the members the server calls, on top of the javax.el 3.0 implementation (com.sun.el).
package org.operamasks.el.parser;

import javax.el.ELException;
import javax.el.FunctionMapper;

import org.operamasks.el.eval.ELContextImpl;
import org.operamasks.el.eval.VariableMapperImpl;

import com.sun.el.lang.ExpressionBuilder;

/**
 * A parsed EL expression (possibly mixed with literal text); LITERAL when it holds no EL at all.
 */
public class ELNode {
    private final String expression;

    ELNode(String expression) {
        this.expression = expression;
    }

    /**
     * Resolves every function of the expression through the mapper (which may record them);
     * an unknown function, or any function without a mapper, is an ELException.
     */
    public void applyFunctionMapper(FunctionMapper mapper) throws ELException {
        ELContextImpl context = new ELContextImpl(null);
        context.setFunctionMapper(mapper);
        context.setVariableMapper(new VariableMapperImpl());
        new ExpressionBuilder(expression, context).createValueExpression(Object.class);
    }

    public static class LITERAL extends ELNode {
        LITERAL(String expression) {
            super(expression);
        }
    }
}
