package com.fensalor.ejb.beans;

/** An application exception: it reaches the caller as it is. */
public class GreetException extends Exception {
    /**
     * A checked exception that is not a RemoteException, so it reaches the caller as thrown.
     */
    public GreetException(String message) {
        super(message);
    }
}
