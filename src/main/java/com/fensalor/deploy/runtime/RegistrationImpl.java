/*
 * Exposes a web component's model through the servlet Registration interface. The name, class and
 * init parameters are read from the model, and new init parameters are written into it. Every
 * write first asks the web container to check its context state. A write never replaces a
 * parameter that already exists.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.Registration;

public class RegistrationImpl implements Registration {
    protected WebComponentModel model;
    protected WebContainer webContainer;

    public RegistrationImpl(WebComponentModel model, WebContainer webContainer) {
        this.model = model;
        this.webContainer = webContainer;
    }

    @Override
    public String getName() {
        return model.getName();
    }

    @Override
    public String getClassName() {
        return model.getComponentClass();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
        // The container check runs before the null check, so it reports first.
        webContainer.checkContextInitialized();
        return innerSetInitParameter(name, value);
    }

    private boolean innerSetInitParameter(String name, String value) {
        if (name == null || value == null)
            throw new IllegalArgumentException("The given name or value is null.");
        // An existing name keeps its old value and the call returns false.
        if (model.getInitParameters().containsKey(name))
            return false;
        else {
            model.addInitParameter(name, value);
            return true;
        }
    }

    @Override
    public String getInitParameter(String name) {
        return model.getInitParameter(name);
    }

    @Override
    public Set<String> setInitParameters(Map<String, String> initParameters) {
        // Here the null map is rejected before the container check runs.
        if (initParameters == null)
            throw new IllegalArgumentException("Given initParameters is null.");
        webContainer.checkContextInitialized();
        Set<String> conflict = Utils.newSet();
        for (String name : initParameters.keySet()) {
            if (model.getInitParameters().containsKey(name))
                conflict.add(name);
        }
        // All or nothing: one conflicting name blocks every addition. For example, with "a"
        // present, passing {a, b} returns {a} and does not add b. An empty result means all were
        // added.
        if (conflict.isEmpty()) {
            for (Map.Entry<String, String> entry : initParameters.entrySet()) {
                innerSetInitParameter(entry.getKey(), entry.getValue());
            }
        }
        return conflict;
    }

    @Override
    public Map<String, String> getInitParameters() {
        // Callers cannot change the parameters through the returned map.
        return Collections.unmodifiableMap(model.getInitParameters());
    }
}
