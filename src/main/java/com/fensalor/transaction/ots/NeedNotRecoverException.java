/*
 * Unchecked exception with no fields or message of its own.
 */
package com.fensalor.transaction.ots;

public class NeedNotRecoverException extends RuntimeException {
}
