// Stand-in: the server was written against an EL library that is not available; this class keeps
// only the members the server and the generated JSP pages call, on top of javax.el.
package org.operamasks.el.eval;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.el.FunctionMapper;

/**
 * EL functions by "prefix:localName". Generated pages fill one in a static initializer.
 */
public class FunctionMapperImpl extends FunctionMapper {
    private final Map<String, Method> functions = new LinkedHashMap<String, Method>();

    @Override
    public Method resolveFunction(String prefix, String localName) {
        return functions.get(prefix + ":" + localName);
    }

    /**
     * Registers the public method methodName(paramTypes) of the class; a missing method is an
     * IllegalArgumentException, since generated static initializers cannot throw checked ones.
     */
    public void addFunction(String prefix, String localName, Class<?> fnClass, String methodName,
            Class<?>[] paramTypes) {
        try {
            functions.put(prefix + ":" + localName, fnClass.getMethod(methodName, paramTypes));
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException(fnClass.getName() + "." + methodName, ex);
        }
    }

    public Map<String, Method> getFunctionMap() {
        return functions;
    }
}
