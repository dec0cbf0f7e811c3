/*
 * Filter model in a web module, typed by javax.servlet.Filter; its filter class accessors delegate
 * to the inherited component class, so both names refer to one value.
 */
package com.fensalor.deploy.runtime;

import javax.servlet.Filter;

/**
 * The model of a filter of a web module.
 */
public class FilterModel extends WebComponentModel<Filter> {
    public FilterModel(WebModule module) {
        super(module);
    }

    public FilterModel(WebModule module, FilterModel other) {
        super(module, other);
    }

    public FilterModel(WebModule module, String name, String className) {
        super(module, name, className);
    }

    public String getJ2eeType() {
        return "Filter";
    }

    public String getFilterClass() {
        return getComponentClass();
    }

    public void setFilterClass(String className) {
        setComponentClass(className);
    }
}
