/*
 * Parses an EL function's declared signature, such as "java.lang.String concat(java.lang.String,
 * int)", into a method name and a trimmed list of parameter types, and stores them with the taglib
 * prefix in a FunctionInfo. Instances come only from the create factory. An unparseable signature
 * is logged as an error and yields null, not an exception.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.util.Log;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

/**
 * EL Function 标签
 */
public class Function extends FunctionInfo {

    private String prefix;
    private String methodName;
    private String[] parameters;

    public static Function create(JspCompilationContext ctx, TagLibraryInfo taglib, FunctionInfo func) 
            throws IllegalArgumentException {
        Log log = ctx.getLog();
        // parse signature
        String sign = func.getFunctionSignature();
        // The name starts at the first space, after the return type, or at index 0 if there is
        // none; for the example above start is 16 and '(' is at 23, so substring(16, 23).trim()
        // gives "concat".
        int start = sign.indexOf(' ');
        if (start == -1)
            start = 0;

        int end = sign.indexOf('(');
        if (end == -1) {
            // signature不是合法的函数定义
            log.error(null, "ERR_INVALID_FN_SIGNATURE", taglib.getPrefixString(),
                      func.getName(), func.getFunctionSignature());
            return null;
        }
        String methodName = sign.substring(start, end).trim();

        start = sign.indexOf('(');
        end = sign.indexOf(')');
        // Rejects a missing ')' (indexOf gives -1) as well as a ')' that comes before '('.
        if (start >= end) {
            // signature不是合法的函数定义
            log.error(null, "ERR_INVALID_FN_SIGNATURE", taglib.getPrefixString(),
                      func.getName(), func.getFunctionSignature());
            return null;
        }

        sign = sign.substring(start + 1, end).trim();
        String[] parameters;
        // An empty list such as "()" yields a zero-length array; split would instead return one
        // empty element.
        if (sign.length() == 0) {
            parameters = new String[0];
        } else {
            // Each piece is trimmed, so "java.lang.String, int" gives {"java.lang.String", "int"}.
            parameters = sign.split(",");
            for (int i = 0; i < parameters.length; i++)
                 parameters[i] = parameters[i].trim();            
        }
        return new Function(taglib.getPrefixString(), func.getName(),
                            func.getFunctionClass(), func.getFunctionSignature(),
                            methodName, parameters);
    }

    private Function(String prefix, String name, String functionClass,
                     String functionSignature, String methodName, String[] parameters) {
        super(name, functionClass, functionSignature);
        this.prefix = prefix;
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParameters() {
        return parameters;
    }
}
