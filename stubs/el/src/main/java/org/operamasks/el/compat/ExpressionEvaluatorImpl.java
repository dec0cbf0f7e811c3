// Stand-in: the server was written against an EL library that is not available; this class keeps
// only the members the server calls and evaluates through javax.el.
package org.operamasks.el.compat;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;
import javax.el.ValueExpression;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.Expression;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

import org.operamasks.el.eval.ELContextImpl;
import org.operamasks.el.eval.VariableMapperImpl;

/**
 * The JSP 2.0 expression evaluator API on top of a javax.el ExpressionFactory: top-level names
 * come from the VariableResolver, properties from the standard resolvers.
 */
public class ExpressionEvaluatorImpl extends ExpressionEvaluator {
    private final ExpressionFactory factory;

    public ExpressionEvaluatorImpl(ExpressionFactory factory) {
        this.factory = factory;
    }

    @Override
    public Expression parseExpression(final String expression, final Class expectedType,
            final FunctionMapper fMapper) throws ELException {
        // parsed now so that syntax errors show here
        createValueExpression(expression, expectedType, null, fMapper);
        return new Expression() {
            public Object evaluate(VariableResolver vResolver) throws ELException {
                return ExpressionEvaluatorImpl.this.evaluate(expression, expectedType, vResolver, fMapper);
            }
        };
    }

    @Override
    public Object evaluate(String expression, Class expectedType, VariableResolver vResolver,
            FunctionMapper fMapper) throws ELException {
        ELContext context = createContext(vResolver, fMapper);
        try {
            return createValueExpression(expression, expectedType, context, fMapper).getValue(context);
        } catch (javax.el.ELException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
    }

    private ValueExpression createValueExpression(String expression, Class<?> expectedType,
            ELContext context, FunctionMapper fMapper) throws ELException {
        if (context == null)
            context = createContext(null, fMapper);
        try {
            return factory.createValueExpression(context, expression,
                    expectedType == null ? Object.class : expectedType);
        } catch (javax.el.ELException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
    }

    private static ELContext createContext(VariableResolver vResolver, final FunctionMapper fMapper) {
        CompositeELResolver resolver = new CompositeELResolver();
        if (vResolver != null)
            resolver.add(new VariableELResolver(vResolver));
        resolver.add(new MapELResolver());
        resolver.add(new ResourceBundleELResolver());
        resolver.add(new ListELResolver());
        resolver.add(new ArrayELResolver());
        resolver.add(new BeanELResolver());
        ELContextImpl context = new ELContextImpl(resolver);
        context.setVariableMapper(new VariableMapperImpl());
        if (fMapper != null) {
            context.setFunctionMapper(new javax.el.FunctionMapper() {
                @Override
                public Method resolveFunction(String prefix, String localName) {
                    return fMapper.resolveFunction(prefix, localName);
                }
            });
        }
        return context;
    }

    /**
     * Resolves the top-level names (base null) through the VariableResolver; read-only.
     */
    private static class VariableELResolver extends ELResolver {
        private final VariableResolver vResolver;

        VariableELResolver(VariableResolver vResolver) {
            this.vResolver = vResolver;
        }

        @Override
        public Object getValue(ELContext context, Object base, Object property) {
            if (base != null || property == null)
                return null;
            context.setPropertyResolved(true);
            try {
                return vResolver.resolveVariable(property.toString());
            } catch (ELException ex) {
                throw new javax.el.ELException(ex.getMessage(), ex);
            }
        }

        @Override
        public Class<?> getType(ELContext context, Object base, Object property) {
            Object value = getValue(context, base, property);
            return value == null ? null : value.getClass();
        }

        @Override
        public void setValue(ELContext context, Object base, Object property, Object value) {
            if (base == null)
                throw new javax.el.PropertyNotWritableException(String.valueOf(property));
        }

        @Override
        public boolean isReadOnly(ELContext context, Object base, Object property) {
            if (base == null)
                context.setPropertyResolved(true);
            return true;
        }

        @Override
        public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
            return null;
        }

        @Override
        public Class<?> getCommonPropertyType(ELContext context, Object base) {
            return base == null ? String.class : null;
        }
    }
}
