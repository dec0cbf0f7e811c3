/*
 * Checked exception for log failures, optionally carrying a cause.
 */
package com.fensalor.transaction.ots;

class LogException extends Exception {
	LogException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	LogException(String msg) {
		super(msg);
	}
}
