/*
 * These tests exercise the EL library as the JSP compiler and page context use it. A page-side
 * test evaluates mixed text and expressions with a function mapper and a resolver built from a
 * map. A compiler-side test parses text, rejects bad syntax, and checks function references
 * through a mapper that records what it resolves. Further tests pin the Coercion type codes and
 * conversions, and the older ExpressionEvaluator API running over a VariableResolver.
 */
package com.fensalor.web.jsp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.MapELResolver;
import javax.servlet.jsp.el.VariableResolver;

import org.junit.Test;
import org.operamasks.el.compat.ExpressionEvaluatorImpl;
import org.operamasks.el.eval.Coercion;
import org.operamasks.el.eval.ELContextImpl;
import org.operamasks.el.eval.ExpressionFactoryImpl;
import org.operamasks.el.eval.FunctionMapperImpl;
import org.operamasks.el.eval.VariableMapperImpl;
import org.operamasks.el.parser.ELNode;
import org.operamasks.el.parser.Parser;

/**
 * The EL stand-in used the way the JSP compiler (parse, function check) and the page context
 * (evaluate with a function mapper) use it.
 */
public class ELStandInTest {

    /**
     * Static target mapped as my:twice. It turns "ann" into "annann".
     */
    public static String twice(String s) {
        return s + s;
    }

    /** A resolver with one top-level variable, like the scoped-attribute resolver. */
    private static ELResolver variables(final Map<String, Object> vars) {
        // The map resolver comes first, so top-level names and map properties resolve before the
        // bean resolver is tried.
        CompositeELResolver r = new CompositeELResolver();
        r.add(new MapELResolver() {
            @Override
            public Object getValue(ELContext ctx, Object base, Object property) {
                // A null base means a top-level name such as "user". It is looked up in vars, and
                // an unknown name gives null.
                if (base == null) {
                    // Marking the property resolved stops the composite from asking the bean
                    // resolver, which would otherwise try to resolve the name as well.
                    ctx.setPropertyResolved(true);
                    return vars.get(property);
                }
                // With a base, for example the map bound to "user", the normal map lookup turns
                // "name" into "ann".
                return super.getValue(ctx, base, property);
            }
        });
        r.add(new BeanELResolver());
        return r;
    }

    @Test
    public void pageEvaluatesWithItsFunctionMapper() {
        FunctionMapperImpl fns = new FunctionMapperImpl();
        // The function is registered under prefix "my", local name "twice", and the method
        // twice(String) of this class. It is keyed as "my:twice".
        fns.addFunction("my", "twice", ELStandInTest.class, "twice", new Class[] {String.class});
        assertEquals("twice", fns.getFunctionMap().get("my:twice").getName());

        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("user", java.util.Collections.singletonMap("name", "ann"));
        ELContextImpl ctx = new ELContextImpl(variables(vars));
        ctx.setFunctionMapper(fns);
        ctx.setVariableMapper(new VariableMapperImpl());
        ExpressionFactoryImpl factory = ExpressionFactoryImpl.getInstance();
        // user.name gives "ann" and my:twice doubles it to "annann". The literal text around it is
        // kept, giving "Hi annann!".
        assertEquals("Hi annann!", factory.evaluateExpression(ctx, "Hi ${my:twice(user.name)}!", String.class));
        // With no expected type, integer addition gives a Long: 1 + 2 is 3L.
        assertEquals(3L, factory.evaluateExpression(ctx, "${1 + 2}", null));
    }

    @Test
    public void compilerChecksSyntaxAndFunctions() throws Exception {
        // Text with no expression parses to a LITERAL node. Text with ${...} does not.
        assertTrue(Parser.parse("plain text", false) instanceof ELNode.LITERAL);
        assertFalse(Parser.parse("a ${b} c", false) instanceof ELNode.LITERAL);
        try {
            // A "+" with no right operand is a syntax error, raised as ELException.
            Parser.parse("${1 +}", false);
            fail("syntax error expected");
        } catch (ELException expected) {
        }

        final Map<String, Method> recorded = new HashMap<String, Method>();
        final FunctionMapperImpl declared = new FunctionMapperImpl();
        declared.addFunction("my", "twice", ELStandInTest.class, "twice", new Class[] {String.class});
        // Wraps the declared mapper and records each name it resolves, the way the compiler
        // collects the functions a page uses.
        FunctionMapper recorder = new FunctionMapper() {
            @Override
            public Method resolveFunction(String prefix, String localName) {
                Method m = declared.resolveFunction(prefix, localName);
                if (m != null)
                    recorded.put(prefix + ":" + localName, m);
                return m;
            }
        };
        Parser.parse("${my:twice('a')}", false).applyFunctionMapper(recorder);
        // The single call to my:twice leaves exactly one entry.
        assertEquals(1, recorded.size());
        try {
            // The mapper returns null for an undeclared name, and applying the mapper then raises
            // ELException.
            Parser.parse("${my:nothere('a')}", false).applyFunctionMapper(recorder);
            fail("unknown function expected");
        } catch (ELException expected) {
        }
        try {
            // Applying a null mapper to an expression that uses a function must also raise
            // ELException.
            Parser.parse("${my:twice('a')}", false).applyFunctionMapper(null);
            fail("a function without a mapper is an error");
        } catch (ELException expected) {
        }
    }

    @Test
    public void coercionRules() {
        // The type codes are pinned as exact numbers. A class with no code of its own, such as
        // Thread, gets 0.
        assertEquals(9, Coercion.typeof(int.class));
        assertEquals(10, Coercion.typeof(Integer.class));
        assertEquals(17, Coercion.typeof(String.class));
        assertEquals(20, Coercion.typeof(java.util.concurrent.TimeUnit.class));
        assertEquals(0, Coercion.typeof(Thread.class));
        assertEquals(12, Coercion.coerceToInt("12"));
        // Null coerces to the empty string, not to "null".
        assertEquals("", Coercion.coerceToString(null));
        assertEquals(Boolean.TRUE, Coercion.coerceToBoolean("true"));
        assertEquals(java.util.concurrent.TimeUnit.SECONDS,
                Coercion.coerceToEnum("SECONDS", java.util.concurrent.TimeUnit.class));
        try {
            // A non-numeric string coerced to Integer raises ELException.
            Coercion.coerce("abc", Integer.class);
            fail("not a number");
        } catch (ELException expected) {
        }
    }

    @Test
    public void oldEvaluatorResolvesThroughTheVariableResolver() throws Exception {
        // Only the name "x" resolves, to 20. Every other name gives null.
        VariableResolver vars = new VariableResolver() {
            public Object resolveVariable(String name) {
                return "x".equals(name) ? Integer.valueOf(20) : null;
            }
        };
        ExpressionEvaluatorImpl eval = new ExpressionEvaluatorImpl(ExpressionFactoryImpl.getInstance());
        // 20 + 2 is coerced to the requested Long, giving 22L.
        assertEquals(22L, eval.evaluate("${x + 2}", Long.class, vars, null));
        // The parsed expression is evaluated later against the resolver, and the Integer 20 is
        // coerced to the String "20".
        assertEquals("20", eval.parseExpression("${x}", String.class, null).evaluate(vars));
        // An unresolved name gives null rather than an error.
        assertNull(eval.evaluate("${y}", Object.class, vars, null));
        try {
            // In the old API a syntax error surfaces as javax.servlet.jsp.el.ELException, not
            // javax.el.ELException.
            eval.parseExpression("${x +}", Object.class, null);
            fail("syntax error expected");
        } catch (javax.servlet.jsp.el.ELException expected) {
        }
    }
}
