/*
 * Static marshalling support for BoundObject references. read and write move a reference through
 * CDR streams, insert and extract carry it inside an Any, and narrow turns a plain object
 * reference into a typed BoundObject. The repository ID in _id feeds both the lazily built
 * TypeCode and narrow's type check.
 */
package com.fensalor.naming.ins.ext;

public abstract class BoundObjectHelper
{
  private static String  _id = "IDL:fensalor.com/NamingExt/BoundObject:1.0";

  public static void insert (org.omg.CORBA.Any a, BoundObject that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    // The reference just written is read back into the Any together with its TypeCode, so the Any
    // holds the marshalled value.
    a.read_value (out.create_input_stream (), type ());
  }

  public static BoundObject extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  /**
   * Built once under the class lock, so concurrent first callers share one TypeCode from the
   * no-argument ORB singleton.
   */
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      __typeCode = org.omg.CORBA.ORB.init().create_interface_tc (BoundObjectHelper.id (), "BoundObject");
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static BoundObject read (org.omg.CORBA.portable.InputStream istream)
  {
    // The stub class tells the stream which proxy type to create.
    return narrow (istream.read_Object (_BoundObjectStub.class));
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, BoundObject value)
  {
    ostream.write_Object ((org.omg.CORBA.Object) value);
  }

  /**
   * A null reference gives null, and an object already of this type is returned unchanged. One
   * that fails the _is_a check raises BAD_PARAM. Otherwise a new stub takes over the original
   * delegate, so both refer to the same target.
   */
  public static BoundObject narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof BoundObject)
      return (BoundObject)obj;
    else if (!obj._is_a (id ()))
      throw new org.omg.CORBA.BAD_PARAM ();
    else
    {
      org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate ();
      BoundObject newStub = new _BoundObjectStub ();
      ((org.omg.CORBA.portable.ObjectImpl)newStub)._set_delegate(delegate);
      return newStub;
    }
  }

} // abstract class BoundObjectHelper
