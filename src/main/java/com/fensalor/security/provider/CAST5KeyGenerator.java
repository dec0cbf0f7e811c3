/*
 * A RawKeyGenerator fixed to the name "CAST5" and value 128.
 */
package com.fensalor.security.provider;

public final class CAST5KeyGenerator extends RawKeyGenerator {

  public CAST5KeyGenerator () {
    super ("CAST5", 128);
  }
}
