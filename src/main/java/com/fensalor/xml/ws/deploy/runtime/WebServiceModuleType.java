package com.fensalor.xml.ws.deploy.runtime;

/**
 * The kind of module whose web service endpoints a WebServiceModule holds.
 */
public enum WebServiceModuleType {
    /**
     * EJB for modules given to loadEjb, WEB for loadWeb; the shown code uses it only in logs and
     * toString.
     */
    EJB, WEB
}
