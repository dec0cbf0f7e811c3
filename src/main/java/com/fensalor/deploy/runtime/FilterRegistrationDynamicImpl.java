/*
 * Dynamic registration for a filter added at runtime; setAsyncSupported first calls
 * webContainer.checkContextInitialized and then records the flag on the filter model.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.web.container.WebContainer;

import javax.servlet.FilterRegistration;

/**
 * Registration returned for a filter added at runtime.
 */
public class FilterRegistrationDynamicImpl extends FilterRegistrationImpl
    implements FilterRegistration.Dynamic {

    public FilterRegistrationDynamicImpl(FilterModel filterModel, WebContainer webContainer) {
        super(filterModel, webContainer);
    }

    public void setAsyncSupported(boolean isAsyncSupported) {
        webContainer.checkContextInitialized();
        filterModel.setAsyncSupported(isAsyncSupported);
    }
}
