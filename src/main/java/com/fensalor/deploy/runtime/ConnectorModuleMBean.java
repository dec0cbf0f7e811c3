package com.fensalor.deploy.runtime;

/**
 * ConnectorModuleMBean.
 *
 */
public interface ConnectorModuleMBean extends J2EEModuleMBean {
    /**
     * Returns the resource adapter provider vendor name specified in the ra.xml.
     */
    String getVendorName();

    /**
     * Returns the version of the resource adapter specification specified in the ra.xml.
     */
    String getSpecVersion();

    /**
     * Returns the type of the underlying EIS system specified in the ra.xml.
     */
    String getEISType();

    /**
     * Returns the version of the resource adapter specified in the ra.xml.
     */
    String getVersion();

    /**
     * Returns the class name of the resource adapter specified in the ra.xml.
     */
    String getResourceAdapterClass();

    /**
     * Returns the runtime names of the resource adapter instances.
     */
    String[] getResourceAdapters();
}
