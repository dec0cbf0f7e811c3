/*
 * Holds the settings a web module keeps for each servlet or filter: name, class, endpoint class,
 * description, display name, async flag, init parameters and an optional instance of type T. As a
 * managed object it reports the owning module's object name as its parent, which places it under
 * that module. The copy constructor carries a component into another module with its own parameter
 * map.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObject;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.ObjectName;

/**
 * The model of a servlet or filter of a web module, registered as an MBean below the module.
 */
public abstract class WebComponentModel<T> extends J2EEManagedObject implements WebComponentModelMBean {
    /**
     * Fixed for the lifetime of the component; getParent reads its object name on each call.
     */
    private final WebModule module;
    private String name;
    private String componentClass;
    private String endpointImpl;
    private String description;
    private String displayName;
    /**
     * A Boolean keeps "not given" (null) apart from an explicit false.
     */
    private Boolean asyncSupported;
    /**
     * Insertion order is kept, so names enumerate in the order they were added; adding an existing
     * name replaces its value.
     */
    private Map<String, String> initParams = new LinkedHashMap<String, String>();
    private T instance;

    protected WebComponentModel(WebModule module) {
        this.module = module;
    }

    /**
     * A copy of another component for this module; the init parameters are copied.
     */
    protected WebComponentModel(WebModule module, WebComponentModel<T> other) {
        this.module = module;
        this.name = other.name;
        this.componentClass = other.componentClass;
        this.endpointImpl = other.endpointImpl;
        this.description = other.description;
        this.displayName = other.displayName;
        this.asyncSupported = other.asyncSupported;
        // The map is copied, so later changes to either component's parameters leave the other
        // alone; the instance is not copied and starts null.
        this.initParams.putAll(other.initParams);
    }

    /**
     * Everything else stays null and the parameter map empty.
     */
    protected WebComponentModel(WebModule module, String name, String className) {
        this.module = module;
        this.name = name;
        this.componentClass = className;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ObjectName getParent() {
        return module.objectName();
    }

    public WebModule getModule() {
        return module;
    }

    public String getComponentClass() {
        return componentClass;
    }

    public void setComponentClass(String className) {
        this.componentClass = className;
    }

    /** The web service endpoint implementation class served by this component, if any. */
    public String getEndpointImpl() {
        return endpointImpl;
    }

    public void setEndpointImpl(String className) {
        this.endpointImpl = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Null when async-supported was not given. */
    public Boolean getAsyncSupported() {
        return asyncSupported;
    }

    public boolean isAsyncSupported() {
        // Both null and FALSE give false.
        return asyncSupported != null && asyncSupported.booleanValue();
    }

    public void setAsyncSupported(Boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }

    public void addInitParameter(String name, String value) {
        initParams.put(name, value);
    }

    public String getInitParameter(String name) {
        return initParams.get(name);
    }

    public Map<String, String> getInitParameters() {
        // The live map is returned; changes made through it change this component's parameters.
        return initParams;
    }

    public Enumeration<String> getInitParameterNames() {
        // Enumerates the live key set, so adding a parameter while the enumeration is in use makes
        // its next step throw ConcurrentModificationException.
        return Collections.enumeration(initParams.keySet());
    }

    /** An instance given by the application (ServletContext.addServlet/addFilter), or null. */
    public T getInstance() {
        return instance;
    }

    public void setInstance(T instance) {
        this.instance = instance;
    }
}
