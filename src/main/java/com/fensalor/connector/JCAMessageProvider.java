/*
 * Builds ActivationSpec instances that bind a message-driven bean to a resource adapter. The
 * package-private constructor fixes the adapter, the listener type, the spec class, the adapter's
 * config properties and the names of the required properties. createActivationSpec checks that
 * each required name is set, instantiates the spec, links it to the adapter and applies the bean's
 * activation properties to it.
 */
package com.fensalor.connector;

import com.fensalor.connector.inflow.MessageProviderSupport;
import com.fensalor.deploy.runtime.ConfigProperties;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;

import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

public class JCAMessageProvider extends MessageProviderSupport {

    private ResourceAdapter resourceAdapter;
    private Class messageListenerType;
    private Class activationSpecClass;
    private ConfigProperties configProperties;
    private String[] requiredProperties;
    
    JCAMessageProvider(ResourceAdapter resourceAdapter,
                       Class messageListenerType,
                       Class activationSpecClass,
                       ConfigProperties configProperties,
                       String[] requiredProperties) {
        this.resourceAdapter = resourceAdapter;
        this.messageListenerType = messageListenerType;
        this.activationSpecClass = activationSpecClass;
        this.configProperties = configProperties;
        this.requiredProperties = requiredProperties;
    }

    public ResourceAdapter getResourceAdapter() {
        return resourceAdapter;
    }

    public Class getMessageListenerType() {
        return messageListenerType;
    }

    public ActivationSpec createActivationSpec(MessageDrivenBeanModel model)
                throws ResourceException {
        ConfigProperties config = configProperties;
        Map<String,String> props = model.getActivationConfigProperties();
        // A required name passes if either the bean's activation config or the adapter's config
        // properties gives it a value. For example, with a required name destination set in
        // neither, this throws InvalidPropertyException before any spec is created.
        for (String n : requiredProperties) {
            if (props.get(n) == null && config.getProperty(n) == null) {
                throw new InvalidPropertyException(
                    "Missing required configuration property: " + n);
            }
        }
        try {
            // newInstance needs an accessible no-argument constructor; its reflective failures are
            // wrapped in ResourceException below.
            ActivationSpec spec =
                (ActivationSpec)activationSpecClass.newInstance();
            spec.setResourceAdapter(resourceAdapter);
            config.setJavaBeanProperties(spec, props);
            return spec;
        } catch (ResourceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ResourceException(ex);
        }
    }
}
