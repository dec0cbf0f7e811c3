/*
 * Lazily builds and caches one EL context per page context, wired to the application's EL
 * resolver, the current function mapper and a fresh variable mapper. Expression evaluation, value
 * and method expression creation, and variable binding all go through that cached context. The
 * release method drops the context so the next use after reuse rebuilds it. The class also creates
 * objects either as CDI managed beans or by reflection plus resource injection, and runs callbacks
 * on objects being destroyed.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.web.container.WebContainer;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

import org.operamasks.el.compat.ExpressionEvaluatorImpl;
import org.operamasks.el.compat.VariableResolverImpl;
import org.operamasks.el.eval.ELContextImpl;
import org.operamasks.el.eval.ExpressionFactoryImpl;
import org.operamasks.el.eval.VariableMapperImpl;

public abstract class PageContextBase extends PageContext {
    protected ELContextImpl elContext;
    protected FunctionMapper fnMapper;

    /**
     * Built on first call and reused until release. The cast assumes the default JspFactory hands
     * back a JspApplicationContextImpl. The page context is registered under JspContext.class so
     * resolvers can reach it. Listeners are only notified through fireELContextEvent once the
     * context is fully configured.
     */
    public ELContext getELContext() {
        if (elContext == null) {
            JspFactory jspFactory = JspFactory.getDefaultFactory();
            JspApplicationContextImpl jspContext =
                (JspApplicationContextImpl)jspFactory.getJspApplicationContext(getServletContext());
            elContext = new ELContextImpl(jspContext.getELResolver());
            elContext.putContext(JspContext.class, this);
            elContext.setFunctionMapper(fnMapper);
            elContext.setVariableMapper(new VariableMapperImpl());
            jspContext.fireELContextEvent(elContext);
        }
        return elContext;
    }

    @Override
    public void release() {
        // Clearing both fields means a reused instance gets a newly built EL context with whatever
        // function mapper is set next.
        elContext = null;
        fnMapper = null;
    }

    public ExpressionFactory getExpressionFactory() {
        return ExpressionFactoryImpl.getInstance();
    }

    public FunctionMapper getFunctionMapper() {
        return fnMapper;
    }

    /**
     * Pushes the mapper into an EL context that already exists. If none exists yet, getELContext
     * copies the field when it builds one.
     */
    public void setFunctionMapper(FunctionMapper fnMapper) {
        this.fnMapper = fnMapper;
        if (elContext != null) {
            elContext.setFunctionMapper(fnMapper);
        }
    }

    /**
     * Null results depend on the expected type. For a null or Object type, a null result becomes
     * "" only when the servlet context init parameter read here equals "false"; otherwise it stays
     * null. For a String type, null becomes "" (for example, an unresolved ${x} with String
     * expected yields ""). Other types pass through unchanged.
     */
    public Object evaluateExpression(String expression, Class expectedType) {
        ExpressionFactoryImpl factory = ExpressionFactoryImpl.getInstance();
        Object rtnValue = factory.evaluateExpression(getELContext(), expression,
                expectedType);
        if (expectedType == null
                || Object.class.equals(expectedType)) {
            return rtnValue == null ? ("false".equals(getServletContext().getInitParameter("fensalor.el.object.null.representation")) ? "" : null) : rtnValue;
        } else if (String.class.equals(expectedType)) {
            return rtnValue == null ? "" : rtnValue;
        } else return rtnValue;
    }

    public ValueExpression getValueExpression(String expression,
            Class expectedType) {
        return getExpressionFactory().createValueExpression(getELContext(), expression, expectedType);
    }

    public MethodExpression getMethodExpression(String expression,
            Class expectedReturnType, Class[] expectedParamTypes) {
        ExpressionFactoryImpl factory = ExpressionFactoryImpl.getInstance();
        return factory.createMethodExpression(getELContext(), expression, expectedReturnType,
                expectedParamTypes);
    }

    public void setValueVariable(String variable, ValueExpression expr) {
        getELContext().getVariableMapper().setVariable(variable, expr);
    }

    /**
     * The variable mapper stores ValueExpressions, so the method expression is first wrapped as an
     * Object-typed value expression.
     */
    public void setMethodVariable(String variable, MethodExpression expr) {
        ExpressionFactoryImpl factory = ExpressionFactoryImpl.getInstance();
        ValueExpression value =
            factory.createValueExpression(expr, Object.class);
        getELContext().getVariableMapper().setVariable(variable, value);
    }

    /**
     * Each call returns a new evaluator or resolver; nothing is cached for these older-API
     * objects.
     */
    public ExpressionEvaluator getExpressionEvaluator() {
        return new ExpressionEvaluatorImpl(ExpressionFactoryImpl.getInstance());
    }

    public VariableResolver getVariableResolver() {
        return new VariableResolverImpl(this);
    }

    /**
     * In a CDI-enabled application, the instance comes from a CDI managed bean context. Otherwise
     * the class is created through its no-arg constructor, and only if the module marks it as an
     * injection target are resources injected and callbacks invoked with code 0. The servlet
     * context must be a WebContainer. Any failure propagates to the caller as a Throwable.
     */
    public Object createAndInjectResources(Class<?> clazz) throws Throwable{
        Object target = null;
        WebContainer container = (WebContainer)getServletContext();
        WebModule webModule = container.getWebModule();
        J2EEApplication app = webModule.getApplication();
        if(app.isSupportCDI()){
            CDIInjectionContext<?> cdiInjectionContext = CDIService.createManagedBean(webModule, clazz);
            target = cdiInjectionContext.getInstance();
        }else{
            target = clazz.newInstance();
            if(webModule.isInjectionTarget(clazz)){
                container.getEnvContext().injectResources(target,this);
                container.invokeCallbackMethods(target, 0);
            }
        }

        return target;
    }

    /**
     * Invokes callbacks on the target with code 1. Any Throwable, including a failed WebContainer
     * cast, is caught and dropped, so this method never throws.
     */
    public void destroyComponent(Object target){
       try{
            WebContainer container = (WebContainer)getServletContext();
            container.invokeCallbackMethods(target, 1);
          }catch(Throwable ex){

          }

    }
}
