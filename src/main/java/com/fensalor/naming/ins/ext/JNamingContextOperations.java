/*
 * Operations of the extended naming context. It keeps every NamingContextExt operation and adds
 * two that associate encoded bytes with a name instead of an object reference.
 */
package com.fensalor.naming.ins.ext;

public interface JNamingContextOperations
    extends org.omg.CosNaming.NamingContextExtOperations
{
  /**
   * Declares the same four user exceptions as the standard bind operation.
   */
  void bind_value (org.omg.CosNaming.NameComponent[] n, byte[] value)
                  throws org.omg.CosNaming.NamingContextPackage.NotFound,
                         org.omg.CosNaming.NamingContextPackage.CannotProceed,
                         org.omg.CosNaming.NamingContextPackage.InvalidName,
                         org.omg.CosNaming.NamingContextPackage.AlreadyBound;
  /**
   * Unlike bind_value, this method does not declare AlreadyBound. The dispatcher catches only the
   * three declared exceptions.
   */
  void rebind_value (org.omg.CosNaming.NameComponent[] n, byte[] value)
                  throws org.omg.CosNaming.NamingContextPackage.NotFound,
                         org.omg.CosNaming.NamingContextPackage.CannotProceed,
                         org.omg.CosNaming.NamingContextPackage.InvalidName;

} // interface JNamingContextOperations
