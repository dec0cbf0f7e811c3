/*
 * Exposes one filter of a web module for programmatic mapping and lookup. Each added servlet name
 * or URL pattern becomes its own FilterMapping, named after this registration and carrying a
 * dispatcher bit mask. Depending on isMatchAfter, it goes to the front or the back of the web
 * module's declared mappings. The two getters work in the other direction: they rebuild the
 * registration's view by scanning every mapping the module holds and keeping those with this
 * filter's name.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.web.container.WebContainer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

/**
 * Registration of a filter of a web module (ServletContext.getFilterRegistration).
 */
public class FilterRegistrationImpl extends RegistrationImpl implements FilterRegistration {
    /**
     * The model typed as FilterModel; the same object is also handed to the base class.
     */
    protected FilterModel filterModel;

    public FilterRegistrationImpl(FilterModel filterModel, WebContainer webContainer) {
        super(filterModel, webContainer);
        this.filterModel = filterModel;
    }

    public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes,
                                          boolean isMatchAfter, String... servletNames) {
        // Checked before the arguments, so a call at the wrong time fails even when the names are
        // valid.
        webContainer.checkContextInitialized();
        if (servletNames == null || servletNames.length == 0)
            throw new IllegalArgumentException("servletNames is null or empty");
        // One mapping per name: names "a" and "b" give two mappings with the same dispatcher mask,
        // added in that order.
        for (String servletName : servletNames) {
            FilterMapping mapping = newMapping(dispatcherTypes);
            mapping.setServletName(servletName);
            addMapping(mapping, isMatchAfter);
        }
    }

    public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes,
                                         boolean isMatchAfter, String... urlPatterns) {
        webContainer.checkContextInitialized();
        if (urlPatterns == null || urlPatterns.length == 0)
            throw new IllegalArgumentException("urlPatterns is null or empty");
        for (String urlPattern : urlPatterns) {
            FilterMapping mapping = newMapping(dispatcherTypes);
            mapping.setUrlPattern(urlPattern);
            addMapping(mapping, isMatchAfter);
        }
    }

    /**
     * No dispatcher types mean REQUEST only.
     */
    private FilterMapping newMapping(EnumSet<DispatcherType> dispatcherTypes) {
        FilterMapping mapping = new FilterMapping();
        mapping.setFilterName(getName());
        int dispatcher = 0;
        // The bits of every given type are OR-ed into one mask, so a set of two types gives a
        // single mapping that matches both.
        if (dispatcherTypes == null || dispatcherTypes.isEmpty()) {
            dispatcher = 2;
        } else {
            for (DispatcherType type : dispatcherTypes)
                dispatcher |= DispatcherTypeEnumUtil.enum2Int(type);
        }
        mapping.setDispatcher(dispatcher);
        return mapping;
    }

    /**
     * Mappings matched after the declared ones go behind them, the others in front of them.
     */
    private void addMapping(FilterMapping mapping, boolean isMatchAfter) {
        WebModule webapp = webContainer.getWebModule();
        if (isMatchAfter)
            webapp.addAfterFilterMapping(mapping);
        else
            webapp.addBeforeFilterMapping(mapping);
    }

    public Collection<String> getServletNameMappings() {
        Set<String> result = new LinkedHashSet<String>();
        // Reads the module's mappings, not a local list, so mappings declared in the descriptor
        // for this filter are included too. The LinkedHashSet drops duplicate names and keeps
        // first-seen order.
        for (FilterMapping m : webContainer.getWebModule().getAllFilterMappings()) {
            if (getName().equals(m.getFilterName()) && m.getServletName() != null)
                result.add(m.getServletName());
        }
        return result;
    }

    public Collection<String> getUrlPatternMappings() {
        Set<String> result = new LinkedHashSet<String>();
        // Same scan as for servlet names; a mapping that holds only a servlet name has a null
        // pattern and is skipped.
        for (FilterMapping m : webContainer.getWebModule().getAllFilterMappings()) {
            if (getName().equals(m.getFilterName()) && m.getUrlPattern() != null)
                result.add(m.getUrlPattern());
        }
        return result;
    }
}
