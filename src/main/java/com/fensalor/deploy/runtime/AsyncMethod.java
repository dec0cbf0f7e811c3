/*
 * Wraps one EJBMethod, either given to the constructor or parsed from an async-method element by
 * readXml.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * An asynchronous business method of a session bean (async-method or @Asynchronous).
 */
public class AsyncMethod {
    private EJBMethod beanMethod;

    public AsyncMethod() {
    }

    public AsyncMethod(EJBMethod beanMethod) {
        this.beanMethod = beanMethod;
    }

    public EJBMethod getBeanMethod() {
        return beanMethod;
    }

    /**
     * Expects the reader at the async-method start tag. EJBMethod reads the inner named-method
     * content, and any earlier beanMethod is replaced by the new one.
     */
    public void readXml(XmlReader in) throws ScanException, IOException {
        in.takeStart("async-method");
        beanMethod = new EJBMethod();
        beanMethod.readNamedMethod(in);
        in.takeEnd("async-method");
    }
}
