/*
 * Declares an empty serializable type, with no fields or methods.
 */
package com.fensalor.security.sso;

import java.io.Serializable;

public class SSOCredential implements Serializable
{
}
