/*
 * Operations of a bound entry: a single read-only accessor returning encoded bytes.
 */
package com.fensalor.naming.ins.ext;

public interface BoundObjectOperations
{
  byte[] value ();
} // interface BoundObjectOperations
