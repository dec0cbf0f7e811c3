/*
 * A RawKeyGenerator fixed to the name "CAST6" and value 256.
 */
package com.fensalor.security.provider;

public final class CAST6KeyGenerator extends RawKeyGenerator {

  public CAST6KeyGenerator () {
    super ("CAST6", 256);
  }
}
