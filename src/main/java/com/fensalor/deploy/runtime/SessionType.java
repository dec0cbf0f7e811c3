package com.fensalor.deploy.runtime;

/** EJB bean session type. */
public enum SessionType {
    Singleton,
    Stateful,
    Stateless,
}
