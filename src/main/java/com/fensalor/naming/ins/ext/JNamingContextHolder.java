/*
 * Holder for JNamingContext out and inout parameters and Any streaming. All three Streamable
 * methods delegate to JNamingContextHelper.
 */
package com.fensalor.naming.ins.ext;

final public class JNamingContextHolder
implements org.omg.CORBA.portable.Streamable
{
  /**
   * Initially null; _read overwrites it, and _write sends the current value.
   */
  public JNamingContext value = null;

  public JNamingContextHolder () {/*do nothing*/}

  public JNamingContextHolder (JNamingContext initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream input)
  {
    value = JNamingContextHelper.read (input);
  }

  public void _write (org.omg.CORBA.portable.OutputStream output)
  {
    JNamingContextHelper.write (output, value);
  }

  public org.omg.CORBA.TypeCode _type () {return JNamingContextHelper.type ();}
} // final class JNamingContextHolder
