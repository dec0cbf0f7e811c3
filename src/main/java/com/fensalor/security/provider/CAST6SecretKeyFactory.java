/*
 * A RawSecretKeyFactory fixed to the algorithm name "CAST6".
 */
package com.fensalor.security.provider;

public final class CAST6SecretKeyFactory extends RawSecretKeyFactory {

  public CAST6SecretKeyFactory () {
    super ("CAST6");
  }
}
