// Stand-in: the server was written against an EL library that is not available; this class keeps
// only the members the server calls and hands the work on to the javax.el 3.0 implementation
// (com.sun.el, org.glassfish:javax.el:3.0.0).
package org.operamasks.el.eval;

import java.lang.reflect.Method;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

public class ExpressionFactoryImpl extends ExpressionFactory {
    private static final ExpressionFactoryImpl instance = new ExpressionFactoryImpl();

    private final ExpressionFactory delegate = new com.sun.el.ExpressionFactoryImpl();

    public static ExpressionFactoryImpl getInstance() {
        return instance;
    }

    /**
     * Parses and evaluates the expression in one step; a null type means Object.
     */
    public Object evaluateExpression(ELContext context, String expression, Class<?> expectedType) {
        if (expectedType == null)
            expectedType = Object.class;
        return createValueExpression(context, expression, expectedType).getValue(context);
    }

    @Override
    public ValueExpression createValueExpression(ELContext context, String expression, Class<?> expectedType) {
        return delegate.createValueExpression(context, expression, expectedType);
    }

    @Override
    public ValueExpression createValueExpression(Object instance, Class<?> expectedType) {
        return delegate.createValueExpression(instance, expectedType);
    }

    @Override
    public MethodExpression createMethodExpression(ELContext context, String expression,
            Class<?> expectedReturnType, Class<?>[] expectedParamTypes) {
        return delegate.createMethodExpression(context, expression, expectedReturnType, expectedParamTypes);
    }

    @Override
    public Object coerceToType(Object obj, Class<?> targetType) {
        return delegate.coerceToType(obj, targetType);
    }

    @Override
    public ELResolver getStreamELResolver() {
        return delegate.getStreamELResolver();
    }

    @Override
    public Map<String, Method> getInitFunctionMap() {
        return delegate.getInitFunctionMap();
    }
}
