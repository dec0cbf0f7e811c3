/*
 * Client side of the two value operations of JNamingContext; every other operation comes from the
 * standard NamingContextExt stub it extends. bind_value and rebind_value both marshal the name and
 * then the encoded bytes through invokeValue, and map user exceptions back to CosNaming exceptions
 * through throwNamingException. When the ORB asks for remarshalling, the whole call is issued
 * again. The reply stream, normal or from an exception, is released in finally.
 */
package com.fensalor.naming.ins.ext;

/**
 * Client stub of a JNamingContext. The NamingContextExt operations are
 * those of the standard stub; only the value operations are added.
 */
public class _JNamingContextStub extends org.omg.CosNaming._NamingContextExtStub implements JNamingContext
{
  /**
   * The most derived interface comes first; _ids hands out a copy, so callers cannot change this
   * shared array.
   */
  private static String[] __ids = {
    "IDL:fensalor.com/NamingExt/JNamingContext:1.0",
    "IDL:omg.org/CosNaming/NamingContextExt:1.0",
    "IDL:omg.org/CosNaming/NamingContext:1.0"};

  public void bind_value (org.omg.CosNaming.NameComponent[] n, byte[] value)
    throws org.omg.CosNaming.NamingContextPackage.NotFound,
           org.omg.CosNaming.NamingContextPackage.CannotProceed,
           org.omg.CosNaming.NamingContextPackage.InvalidName,
           org.omg.CosNaming.NamingContextPackage.AlreadyBound
  {
    org.omg.CORBA.portable.InputStream $in = null;
    try {
      // invokeValue returns the reply stream; holding it in $in lets finally release it.
      $in = invokeValue ("bind_value", n, value);
    } catch (org.omg.CORBA.portable.ApplicationException $ex) {
      // On a user exception the reply is the exception's stream, so finally releases that stream
      // instead.
      $in = $ex.getInputStream ();
      // AlreadyBound is checked here because only bind_value raises it; the other exceptions are
      // shared with rebind_value.
      if ($ex.getId ().equals (org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.id ()))
        throw org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.read ($in);
      throwNamingException ($ex);
    } catch (org.omg.CORBA.portable.RemarshalException $rm) {
      // A RemarshalException asks for the request to be sent again, so the method calls itself
      // from the start with the same arguments.
      bind_value (n, value);
    } finally {
      _releaseReply ($in);
    }
  } // bind_value

  public void rebind_value (org.omg.CosNaming.NameComponent[] n, byte[] value)
    throws org.omg.CosNaming.NamingContextPackage.NotFound,
           org.omg.CosNaming.NamingContextPackage.CannotProceed,
           org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    org.omg.CORBA.portable.InputStream $in = null;
    try {
      $in = invokeValue ("rebind_value", n, value);
    } catch (org.omg.CORBA.portable.ApplicationException $ex) {
      $in = $ex.getInputStream ();
      throwNamingException ($ex);
    } catch (org.omg.CORBA.portable.RemarshalException $rm) {
      rebind_value (n, value);
    } finally {
      _releaseReply ($in);
    }
  } // rebind_value

  /**
   * The name goes first and the byte sequence second, and the server reads them in that order. The
   * request expects a reply (true); _invoke returns the reply or throws one of the declared
   * exceptions.
   */
  private org.omg.CORBA.portable.InputStream invokeValue (String operation,
      org.omg.CosNaming.NameComponent[] n, byte[] value)
    throws org.omg.CORBA.portable.ApplicationException, org.omg.CORBA.portable.RemarshalException
  {
    org.omg.CORBA.portable.OutputStream $out = _request (operation, true);
    org.omg.CosNaming.NameHelper.write ($out, n);
    EncodedValueHelper.write ($out, value);
    return _invoke ($out);
  }

  /**
   * Rethrows the user exceptions both value operations raise.
   */
  private static void throwNamingException (org.omg.CORBA.portable.ApplicationException $ex)
    throws org.omg.CosNaming.NamingContextPackage.NotFound,
           org.omg.CosNaming.NamingContextPackage.CannotProceed,
           org.omg.CosNaming.NamingContextPackage.InvalidName
  {
    org.omg.CORBA.portable.InputStream $in = $ex.getInputStream ();
    String _id = $ex.getId ();
    // The repository id in the reply picks the exception to read; an id this stub does not know is
    // reported as a MARSHAL system exception.
    if (_id.equals (org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id ()))
      throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read ($in);
    else if (_id.equals (org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id ()))
      throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read ($in);
    else if (_id.equals (org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id ()))
      throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read ($in);
    else
      throw new org.omg.CORBA.MARSHAL (_id);
  }

  public String[] _ids ()
  {
    return __ids.clone ();
  }
} // class _JNamingContextStub
