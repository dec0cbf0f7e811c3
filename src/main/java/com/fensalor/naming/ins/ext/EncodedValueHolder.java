/*
 * Holder for encoded byte arrays, used for out and inout parameters. It streams the bytes through
 * EncodedValueHelper and reports that helper's TypeCode.
 */
package com.fensalor.naming.ins.ext;

final public class EncodedValueHolder
implements org.omg.CORBA.portable.Streamable
{
  public byte[] value = null;

  public EncodedValueHolder () {/*do nothing*/}

  public EncodedValueHolder (byte[] initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream input)
  {
    // Replaces the held array with the one decoded from the stream.
    value = EncodedValueHelper.read (input);
  }

  public void _write (org.omg.CORBA.portable.OutputStream output)
  {
    EncodedValueHelper.write (output, value);
  }

  public org.omg.CORBA.TypeCode _type () {return EncodedValueHelper.type ();}
} // final class EncodedValueHolder
