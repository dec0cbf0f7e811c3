/*
 * A RawSecretKeyFactory fixed to the algorithm name "Blowfish".
 */
package com.fensalor.security.provider;

public final class BlowfishSecretKeyFactory extends RawSecretKeyFactory {

  public BlowfishSecretKeyFactory () {
    super ("Blowfish");
  }
}
