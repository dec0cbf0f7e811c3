/*
 * Writes and reads an IDL octet sequence as a length followed by the bytes, and builds the
 * sequence's TypeCode once on first use.
 */
package com.fensalor.naming.ins.ext;

/**
 * Marshals the EncodedValue type, an IDL sequence of octets.
 */
public abstract class EncodedValueHelper
{
  private static String  _id = "IDL:fensalor.com/NamingExt/EncodedValue:1.0";

  private static org.omg.CORBA.TypeCode __typeCode = null;

  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    // Built on first use under the class lock from the singleton ORB of ORB.init(): an unbounded
    // octet sequence (bound 0), aliased under the repository id.
    if (__typeCode == null)
    {
      org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init ();
      __typeCode = orb.create_sequence_tc (0, orb.get_primitive_tc (org.omg.CORBA.TCKind.tk_octet));
      __typeCode = orb.create_alias_tc (_id, "EncodedValue", __typeCode);
    }
    return __typeCode;
  }

  public static byte[] read (org.omg.CORBA.portable.InputStream istream)
  {
    // The length arrives as an IDL long ahead of the octets; for example, a 3-byte value is the
    // long 3 followed by three octets.
    byte[] value = new byte[istream.read_long ()];
    istream.read_octet_array (value, 0, value.length);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, byte[] value)
  {
    // Mirrors read: the length first, then the bytes.
    ostream.write_long (value.length);
    ostream.write_octet_array (value, 0, value.length);
  }

} // abstract class EncodedValueHelper
