package com.fensalor.naming.ins.ext;

/**
 * Client stub of a BoundObject: value() is the "_get_value" operation.
 */
public class _BoundObjectStub extends org.omg.CORBA.portable.ObjectImpl implements BoundObject
{
  private static String[] __ids = {
    "IDL:fensalor.com/NamingExt/BoundObject:1.0"};

  public byte[] value ()
  {
    org.omg.CORBA.portable.InputStream $in = null;
    try {
      // "_get_value" is the request name for reading the value attribute. true asks for a reply.
      org.omg.CORBA.portable.OutputStream $out = _request ("_get_value", true);
      $in = _invoke ($out);
      return EncodedValueHelper.read ($in);
    } catch (org.omg.CORBA.portable.ApplicationException $ex) {
      // The attribute raises no user exception.
      throw new org.omg.CORBA.MARSHAL ($ex.getId ());
    } catch (org.omg.CORBA.portable.RemarshalException $rm) {
      // A remarshal asks for the request to be sent again, so the whole call is repeated.
      return value ();
    } finally {
      // Runs on every exit, so $in may still be null when the send itself failed.
      _releaseReply ($in);
    }
  } // value

  public String[] _ids ()
  {
    // A copy, so callers cannot alter the shared id array.
    return __ids.clone ();
  }
} // class _BoundObjectStub
