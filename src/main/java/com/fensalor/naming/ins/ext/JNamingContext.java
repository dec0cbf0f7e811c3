/*
 * Extended naming context type: standard NamingContextExt plus value-binding operations.
 */
package com.fensalor.naming.ins.ext;

public interface JNamingContext
    extends JNamingContextOperations, org.omg.CosNaming.NamingContextExt, org.omg.CORBA.portable.IDLEntity
{
} // interface JNamingContext
