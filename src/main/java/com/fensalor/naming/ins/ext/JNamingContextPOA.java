/*
 * Server-side skeleton for the extended naming context. The ORB calls _invoke with an operation
 * name, and the static table turns that name into a case index. The matching case reads the
 * arguments from the request, calls the abstract operation a subclass implements, and writes
 * either a normal reply or an exception reply. _all_interfaces and the _this methods let the POA
 * and callers treat the servant as a JNamingContext and also as a standard NamingContextExt or
 * NamingContext.
 */
package com.fensalor.naming.ins.ext;

public abstract class JNamingContextPOA
extends org.omg.PortableServer.Servant
implements JNamingContextOperations, org.omg.CORBA.portable.InvokeHandler
{
  /**
   * Shared by all instances and filled once in the static block. Adding an operation needs both an
   * entry here and a case in _invoke with the same number, or the call reaches the default branch.
   */
  private static java.util.Hashtable _methods = new java.util.Hashtable ();
  static
  {
    // Indexes 0 and 1 are the two added operations. Indexes 2 to 5 are the NamingContextExt string
    // and URL operations, and 6 to 15 are the base NamingContext operations.
    _methods.put ("bind_value", new Integer (0));
    _methods.put ("rebind_value", new Integer (1));
    _methods.put ("to_string", new Integer (2));
    _methods.put ("to_name", new Integer (3));
    _methods.put ("to_url", new Integer (4));
    _methods.put ("resolve_str", new Integer (5));
    _methods.put ("bind", new Integer (6));
    _methods.put ("bind_context", new Integer (7));
    _methods.put ("rebind", new Integer (8));
    _methods.put ("rebind_context", new Integer (9));
    _methods.put ("resolve", new Integer (10));
    _methods.put ("unbind", new Integer (11));
    _methods.put ("list", new Integer (12));
    _methods.put ("new_context", new Integer (13));
    _methods.put ("bind_new_context", new Integer (14));
    _methods.put ("destroy", new Integer (15));
  }
  /**
   * Listed from most derived to base. Type checks against the standard naming interfaces therefore
   * also succeed for this servant.
   */
  private static String[] _ids =
  {
    "IDL:fensalor.com/NamingExt/JNamingContext:1.0",
    "IDL:omg.org/CosNaming/NamingContextExt:1.0",
    "IDL:omg.org/CosNaming/NamingContext:1.0",
  };

  /**
   * Returns the stream holding the reply. Only the user exceptions each operation declares are
   * turned into exception replies. System exceptions from unmarshalling or from the servant leave
   * this method and go to the ORB.
   */
  public org.omg.CORBA.portable.OutputStream _invoke (String method, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh)
  {
    org.omg.CORBA.portable.OutputStream out = null;
    // For example, "resolve" yields 10, while a name missing from the table yields null and the
    // BAD_OPERATION below.
    Integer _method = (Integer) _methods.get (method);
    if (_method == null)
      throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    switch (_method.intValue ())
    {
    // Arguments are read in parameter order, the name first and then the encoded bytes. Reading
    // them in another order would misparse the request body.
    case 0: // bind_value
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        byte[] _value = EncodedValueHelper.read (in);
        this.bind_value (n, _value);
        // The normal reply is created only after the operation returns. A thrown user exception
        // therefore leads to createExceptionReply instead.
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        // Each exception reply carries the exception written by its own helper, so the client can
        // rebuild the same exception type.
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (out, ex);
      }
    }
    break;
    // Same steps as bind_value, minus the AlreadyBound branch.
    case 1: // rebind_value
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        byte[] _value = EncodedValueHelper.read (in);
        this.rebind_value (n, _value);
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // Converts a name sequence to its string form. The string goes into the reply body right after
    // the reply header.
    case 2: // to_string
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        String __result = null;
        __result = this.to_string (n);
        out = rh.createReply();
        out.write_string (__result);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // The input is a stringified name, and the result is written back as a NameComponent sequence.
    case 3: // to_name
    {
      try {
        String sn = org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read (in);
        org.omg.CosNaming.NameComponent[] __result = null;
        __result = this.to_name (sn);
        out = rh.createReply();
        org.omg.CosNaming.NameHelper.write (out, __result);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    case 4: // to_url
    {
      try {
        // The address is read before the stringified name, matching the order of to_url's
        // parameters.
        String addr = org.omg.CosNaming.NamingContextExtPackage.AddressHelper.read (in);
        String sn = org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read (in);
        String __result = null;
        __result = this.to_url (addr, sn);
        out = rh.createReply();
        out.write_string (__result);
      }
      catch (org.omg.CosNaming.NamingContextExtPackage.InvalidAddress ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextExtPackage.InvalidAddressHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // The resolved reference is written with ObjectHelper, so any object type can be returned.
    case 5: // resolve_str
    {
      try {
        String sn = org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read (in);
        org.omg.CORBA.Object __result = null;
        __result = this.resolve_str (sn);
        out = rh.createReply();
        org.omg.CORBA.ObjectHelper.write (out, __result);
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // Binds an arbitrary object reference. The reference is read after the name.
    case 6: // bind
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        org.omg.CORBA.Object obj = org.omg.CORBA.ObjectHelper.read (in);
        this.bind (n, obj);
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (out, ex);
      }
    }
    break;
    // The second argument is read through NamingContextHelper, so the operation receives it typed
    // as a NamingContext.
    case 7: // bind_context
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        org.omg.CosNaming.NamingContext nc = org.omg.CosNaming.NamingContextHelper.read (in);
        this.bind_context (n, nc);
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (out, ex);
      }
    }
    break;
    // The rebind operations catch no AlreadyBound, in line with what they declare.
    case 8: // rebind
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        org.omg.CORBA.Object obj = org.omg.CORBA.ObjectHelper.read (in);
        this.rebind (n, obj);
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    case 9: // rebind_context
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        org.omg.CosNaming.NamingContext nc = org.omg.CosNaming.NamingContextHelper.read (in);
        this.rebind_context (n, nc);
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // The result is marshalled only after resolve returns. A failure sends one of three exception
    // replies instead.
    case 10: // resolve
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        org.omg.CORBA.Object __result = null;
        __result = this.resolve (n);
        out = rh.createReply();
        org.omg.CORBA.ObjectHelper.write (out, __result);
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // A successful unbind sends an empty reply body.
    case 11: // unbind
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        this.unbind (n);
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // No try block here, because list declares no user exceptions. The holders start empty, and
    // list fills them as out parameters. Both values are written after the reply header, the
    // binding list first and then the iterator.
    case 12: // list
    {
      // The unsigned count arrives in a Java int. For example, 4294967295 on the wire becomes -1
      // here.
      int how_many = in.read_ulong();
      org.omg.CosNaming.BindingListHolder bl = new org.omg.CosNaming.BindingListHolder ();
      org.omg.CosNaming.BindingIteratorHolder bi = new org.omg.CosNaming.BindingIteratorHolder ();
      this.list (how_many, bl, bi);
      out = rh.createReply();
      org.omg.CosNaming.BindingListHelper.write (out, bl.value);
      org.omg.CosNaming.BindingIteratorHelper.write (out, bi.value);
    }
    break;
    // Reads nothing from the request and declares no user exceptions. Only the new context
    // reference is marshalled.
    case 13: // new_context
    {
      org.omg.CosNaming.NamingContext __result = null;
      __result = this.new_context();
      out = rh.createReply();
      org.omg.CosNaming.NamingContextHelper.write (out, __result);
    }
    break;
    // Reads only the name. Four user exceptions are possible, each answered with its own exception
    // reply.
    case 14: // bind_new_context
    {
      try {
        org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read (in);
        org.omg.CosNaming.NamingContext __result = null;
        __result = this.bind_new_context (n);
        out = rh.createReply();
        org.omg.CosNaming.NamingContextHelper.write (out, __result);
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotFound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write (out, ex);
      }
      catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write (out, ex);
      }
    }
    break;
    // No arguments are read. NotEmpty is the only declared failure.
    case 15: // destroy
    {
      try {
        this.destroy();
        out = rh.createReply();
      }
      catch (org.omg.CosNaming.NamingContextPackage.NotEmpty ex)
      {
        out = rh.createExceptionReply ();
        org.omg.CosNaming.NamingContextPackage.NotEmptyHelper.write (out, ex);
      }
    }
    break;
    // Reached only for an index that is in the table but has no case.
    default: throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    }
    return out;
  } // _invoke
  /**
   * Cloned so that the shared static ID array is never handed out.
   */
  public String[] _all_interfaces (org.omg.PortableServer.POA poa, byte[] objectId)
  {
    return _ids.clone();
  }
  /**
   * Narrows the reference the servant base class returns for this servant into a JNamingContext.
   */
  public JNamingContext _this()
  {
    return JNamingContextHelper.narrow(super._this_object());
  }
  /**
   * Same as _this() but obtains the reference through the given ORB.
   */
  public JNamingContext _this (org.omg.CORBA.ORB orb)
  {
    return JNamingContextHelper.narrow(super._this_object(orb));
  }
} // abstract class JNamingContextPOA
