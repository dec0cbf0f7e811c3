/*
 * A RawSecretKeyFactory fixed to the algorithm name "CAST5".
 */
package com.fensalor.security.provider;

public final class CAST5SecretKeyFactory extends RawSecretKeyFactory {

  public CAST5SecretKeyFactory () {
    super ("CAST5");
  }
}
