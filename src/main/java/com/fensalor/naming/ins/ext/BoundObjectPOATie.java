/*
 * Tie servant that lets any BoundObjectOperations implementation be served. BoundObjectPOA
 * dispatch runs on this object, and value() is forwarded to the held delegate.
 */
package com.fensalor.naming.ins.ext;

public class BoundObjectPOATie extends BoundObjectPOA
{
  private BoundObjectOperations _impl;
  private org.omg.PortableServer.POA _poa;
  public BoundObjectPOATie (BoundObjectOperations delegate)
  {
    _impl = delegate;
  }
  public BoundObjectPOATie (BoundObjectOperations delegate, org.omg.PortableServer.POA poa)
  {
    _impl = delegate;
    this._poa = poa;
  }

  public BoundObjectOperations _delegate()
  {
    return _impl;
  }
  /**
   * The delegate can be replaced while the servant is in use. Later calls go to the new one.
   */
  public void _delegate (BoundObjectOperations delegate)
  {
    _impl = delegate;
  }
  public org.omg.PortableServer.POA _default_POA ()
  {
    // The one-argument constructor leaves _poa null, which selects the Servant default.
    if (_poa != null)
      return _poa;
    else
      return super._default_POA();
  }
  public byte[] value ()
  {
    return _impl.value();
  }
} // class BoundObjectPOATie
