/*
 * Server-side skeleton for BoundObject. The ORB calls _invoke with an operation name, and the
 * static table maps that name to a case. The case calls the subclass's value() and marshals the
 * bytes into a normal reply.
 */
package com.fensalor.naming.ins.ext;

public abstract class BoundObjectPOA
extends org.omg.PortableServer.Servant
implements BoundObjectOperations, org.omg.CORBA.portable.InvokeHandler
{
  private static java.util.Hashtable _methods = new java.util.Hashtable ();
  static
  {
    // The attribute getter travels under the standard name "_get_value" and is mapped to case 0.
    _methods.put ("_get_value", new Integer (0));
  }
  private static String[] _ids =
  {
    "IDL:fensalor.com/NamingExt/BoundObject:1.0",
  };

  public org.omg.CORBA.portable.OutputStream _invoke (String method, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh)
  {
    org.omg.CORBA.portable.OutputStream out = null;
    Integer _method = (Integer) _methods.get (method);
    // An unknown name fails before anything is read from the request.
    if (_method == null)
      throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    switch (_method.intValue ())
    {
    case 0: // _get_value
    {
      byte[] __result = null;
      __result = this.value ();
      out = rh.createReply();
      // The bytes are written only after createReply, so the reply header comes first.
      EncodedValueHelper.write (out, __result);
    }
    break;
    default: throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    }
    return out;
  } // _invoke
  public String[] _all_interfaces (org.omg.PortableServer.POA poa, byte[] objectId)
  {
    // Cloned so that callers cannot alter the shared static array of IDs.
    return _ids.clone();
  }
  public BoundObject _this()
  {
    return BoundObjectHelper.narrow(super._this_object());
  }
  public BoundObject _this (org.omg.CORBA.ORB orb)
  {
    return BoundObjectHelper.narrow(super._this_object(orb));
  }
} // abstract class BoundObjectPOA
