/*
 * Holder for BoundObject out and inout parameters and Any streaming. _read, _write and _type all
 * go through BoundObjectHelper.
 */
package com.fensalor.naming.ins.ext;

final public class BoundObjectHolder
implements org.omg.CORBA.portable.Streamable
{
  /**
   * Starts null; _write hands whatever is here to BoundObjectHelper.write.
   */
  public BoundObject value = null;

  public BoundObjectHolder () {/*do nothing*/}

  public BoundObjectHolder (BoundObject initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream input)
  {
    value = BoundObjectHelper.read (input);
  }

  public void _write (org.omg.CORBA.portable.OutputStream output)
  {
    BoundObjectHelper.write (output, value);
  }

  public org.omg.CORBA.TypeCode _type () {return BoundObjectHelper.type ();}
} // final class BoundObjectHolder
