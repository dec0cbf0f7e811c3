/*
 * Static marshalling support for JNamingContext references. read and write move a reference
 * through CDR streams, insert and extract carry it in an Any, and narrow gives a plain reference
 * this interface type. The repository ID in _id serves both the lazily built TypeCode and narrow's
 * check.
 */
package com.fensalor.naming.ins.ext;

public abstract class JNamingContextHelper
{
  private static String  _id = "IDL:fensalor.com/NamingExt/JNamingContext:1.0";

  public static void insert (org.omg.CORBA.Any a, JNamingContext that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    // Copies the marshalled reference back into the Any under this TypeCode.
    a.read_value (out.create_input_stream (), type ());
  }

  public static JNamingContext extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  /**
   * Created once under the class lock using the no-argument ORB singleton. Later calls return the
   * cached object.
   */
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      __typeCode = org.omg.CORBA.ORB.init().create_interface_tc (JNamingContextHelper.id (), "JNamingContext");
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static JNamingContext read (org.omg.CORBA.portable.InputStream istream)
  {
    // The stub class tells the stream which proxy type to build before narrowing.
    return narrow (istream.read_Object (_JNamingContextStub.class));
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, JNamingContext value)
  {
    ostream.write_Object ((org.omg.CORBA.Object) value);
  }

  /**
   * A null reference gives null, and an existing JNamingContext is returned as is. A failed _is_a
   * check raises BAD_PARAM. Otherwise a fresh stub reuses the original delegate, so both point at
   * the same target.
   */
  public static JNamingContext narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof JNamingContext)
      return (JNamingContext)obj;
    else if (!obj._is_a (id ()))
      throw new org.omg.CORBA.BAD_PARAM ();
    else
    {
      org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate ();
      JNamingContext newStub = new _JNamingContextStub ();
      ((org.omg.CORBA.portable.ObjectImpl)newStub)._set_delegate(delegate);
      return newStub;
    }
  }

} // abstract class JNamingContextHelper
