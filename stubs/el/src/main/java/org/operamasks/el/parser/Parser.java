// Stand-in: the server was written against an EL library that is not available; this class keeps
// only the members the server calls and parses with the javax.el 3.0 implementation (com.sun.el).
package org.operamasks.el.parser;

import javax.el.ELException;

import com.sun.el.lang.ExpressionBuilder;
import com.sun.el.parser.AstCompositeExpression;
import com.sun.el.parser.AstLiteralExpression;
import com.sun.el.parser.Node;

public final class Parser {
    private Parser() {
    }

    /**
     * Parses standard EL; a syntax error is an ELException. The second argument asked for
     * non-standard keywords, which this parser does not have: it is ignored.
     */
    public static ELNode parse(String expression, boolean eliteKeywordsAllow) throws ELException {
        Node node = ExpressionBuilder.createNode(expression);
        if (node instanceof AstLiteralExpression
                || (node instanceof AstCompositeExpression && node.jjtGetNumChildren() == 0))
            return new ELNode.LITERAL(expression);
        return new ELNode(expression);
    }
}
