/*
 * Serves the extended naming-context CORBA interface by forwarding each operation, unchanged, to a
 * separate JNamingContextOperations object, so the servant skeleton inherited from
 * JNamingContextPOA and the object that does the work can be different classes. The delegate is
 * set at construction and can be swapped later through _delegate. An optional POA given at
 * construction overrides the one the superclass would pick.
 */
package com.fensalor.naming.ins.ext;

import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;

public class JNamingContextPOATie extends JNamingContextPOA {
    //
    // The backing instance
    //
    private JNamingContextOperations _impl;
    /**
     * Stays null when the one-argument constructor is used, which makes _default_POA fall back to
     * the superclass.
     */
    private POA _poa;

    public JNamingContextPOATie(JNamingContextOperations delegate) {
        // The delegate is not checked for null, so any forwarded call on a tie holding null fails
        // with NullPointerException.
        _impl = delegate;
    }

    public JNamingContextPOATie(JNamingContextOperations delegate, POA poa) {
        _impl = delegate;
        _poa = poa;
    }

    public JNamingContextOperations _delegate() {
        return _impl;
    }

    /**
     * Every operation reads _impl at call time, so a replacement takes effect on the next
     * forwarded call.
     */
    public void _delegate(JNamingContextOperations delegate) {
        _impl = delegate;
    }

    public POA _default_POA() {
        if (_poa != null) {
            return _poa;
        }

        return super._default_POA();
    }

    public void bind_value(NameComponent[] n, byte[] value) throws NotFound, CannotProceed, InvalidName, AlreadyBound {
        // Value bindings carry the bound data as an already encoded byte array; the tie passes it
        // and any CosNaming exception through unchanged.
        _impl.bind_value(n, value);
    }

    public void rebind_value(NameComponent[] n, byte[] value) throws NotFound, CannotProceed, InvalidName {
        _impl.rebind_value(n, value);
    }

    public String to_string(NameComponent[] n) throws InvalidName {
        return _impl.to_string(n);
    }

    public NameComponent[] to_name(String sn) throws InvalidName {
        return _impl.to_name(sn);
    }

    public String to_url(String addr, String sn) throws InvalidAddress, InvalidName {
        return _impl.to_url(addr, sn);
    }

    public org.omg.CORBA.Object resolve_str(String sn) throws NotFound, CannotProceed, InvalidName {
        return _impl.resolve_str(sn);
    }

    public void bind(NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed, InvalidName, AlreadyBound {
        _impl.bind(n, obj);
    }

    public void bind_context(NameComponent[] n, NamingContext nc) throws NotFound, CannotProceed, InvalidName, AlreadyBound{
        _impl.bind_context(n, nc);
    }

    public void rebind(NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed, InvalidName{
        _impl.rebind(n, obj);
    }

    public void rebind_context(NameComponent[] n, NamingContext nc) throws NotFound, CannotProceed, InvalidName{
        _impl.rebind_context(n, nc);
    }

    public org.omg.CORBA.Object resolve(NameComponent[] n) throws NotFound, CannotProceed, InvalidName{
        return _impl.resolve(n);
    }

    public void unbind(NameComponent[] n) throws NotFound, CannotProceed, InvalidName{
        _impl.unbind(n);
    }

    public void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi){
        // The delegate fills the out-parameter holders bl and bi; the tie neither reads nor checks
        // them.
        _impl.list(how_many, bl, bi);
    }

    public NamingContext new_context() {
        return _impl.new_context();
    }

    public NamingContext bind_new_context(NameComponent[] n) throws NotFound, AlreadyBound, CannotProceed, InvalidName{
        return _impl.bind_new_context(n);
    }

    public void destroy() throws NotEmpty {
        _impl.destroy();
    }
}
