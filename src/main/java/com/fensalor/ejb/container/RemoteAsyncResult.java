/*
 * Serializable holder of an async call's ID, return value or thrown exception.
 */
package com.fensalor.ejb.container;

import java.io.Serializable;

public class RemoteAsyncResult implements Serializable {

	public Short asyncID;
	public Object resultValue;
	public Throwable resultException;
}
