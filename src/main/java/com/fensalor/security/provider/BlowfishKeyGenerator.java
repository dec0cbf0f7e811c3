/*
 * A RawKeyGenerator fixed to the name "Blowfish" and value 128.
 */
package com.fensalor.security.provider;

public final class BlowfishKeyGenerator extends RawKeyGenerator {

  public BlowfishKeyGenerator () {
    super ("Blowfish", 128);
  }
}
