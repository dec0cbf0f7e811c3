package com.fensalor.corba.rmi.generator;

/**
 * Repository ids of Java types, as the ORB computes them.
 */
final class RepositoryId {

    private RepositoryId() {
    }

    static String createForAnyType(Class type) {
        // The qualified name is needed because this class has the same simple name as the one it
        // calls.
        return com.sun.corba.se.impl.util.RepositoryId.createForAnyType(type);
    }
}
