package com.fensalor.web.container.wrapper;

/**
 * Holds one ServletContext attribute value in the context's attribute map.
 */
public class AttributeWrapper {
    private final Object object;

    /**
     * The value is kept as given, null included, and never replaced.
     */
    public AttributeWrapper(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
