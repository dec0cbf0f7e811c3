/*
 * Remote interface type that makes BoundObjectOperations available as a CORBA object.
 */
package com.fensalor.naming.ins.ext;

public interface BoundObject
    extends BoundObjectOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity
{
} // interface BoundObject
