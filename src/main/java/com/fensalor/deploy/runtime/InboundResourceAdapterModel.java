package com.fensalor.deploy.runtime;

/**
 * A message listener of the inbound-resourceadapter of a connector: the listener type, its
 * activation spec class and the config properties that spec requires.
 */
public class InboundResourceAdapterModel {
    private String messageListenerType;
    private String activationSpecClass;
    /**
     * Starts empty rather than null, so callers can loop over it without a check unless a setter
     * passes null.
     */
    private String[] requiredConfigProperties = new String[0];

    public String getMessageListenerType() {
        return messageListenerType;
    }

    public void setMessageListenerType(String messageListenerType) {
        this.messageListenerType = messageListenerType;
    }

    public String getActivationSpecClass() {
        return activationSpecClass;
    }

    public void setActivationSpecClass(String activationSpecClass) {
        this.activationSpecClass = activationSpecClass;
    }

    public String[] getRequiredConfigProperties() {
        return requiredConfigProperties;
    }

    /**
     * The array is stored as given, so later changes to it are seen here.
     */
    public void setRequiredConfigProperties(String[] properties) {
        this.requiredConfigProperties = properties;
    }
}
