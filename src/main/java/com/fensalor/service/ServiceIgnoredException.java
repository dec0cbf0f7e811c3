package com.fensalor.service;

/**
 * Thrown by implementation of service to indicate that the service
 * will be ignored or replaced by another one.
 */
public class ServiceIgnoredException extends Exception {

    /**
     * Thrown from initService() to skip this service; Service.init() logs it only at debug level.
     */
    public ServiceIgnoredException() {
        super();
    }

    public ServiceIgnoredException(String msg) {
        super(msg);
    }
}
