/*
 * Gives each child thread a new InvocationContext whose stack starts at the parent's top
 * invocation; other inherited values pass through unchanged.
 */
package com.fensalor.invocation;

public class InvocationLocal<T> extends InheritableThreadLocal<T> {
    protected Object childValue(Object parentValue) {
        if (parentValue instanceof InvocationContext) {
            InvocationContext ic = new InvocationContext();
            // Because the context is a new object, enter and leave in the child move only the
            // child's top.
            ic.top = ((InvocationContext)parentValue).top;
            return ic;
        } else {
            return parentValue;
        }
    }
}
