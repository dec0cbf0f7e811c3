/*
 * Holds one naming entry: its name path, the object reference it resolves to, and whether it binds
 * an object or a context. binding() turns it into the CosNaming Binding that is listed to clients.
 */
package com.fensalor.naming.ins;

import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;

/**
 * 表示名字空间中的对象。
 */
public class BindingValue {
    public final NameComponent[] name;
    public final org.omg.CORBA.Object objRef;
    public final BindingType bt;

    public BindingValue(NameComponent[] name, org.omg.CORBA.Object objRef, BindingType bt) {
        this.name = name;
        this.objRef = objRef;
        this.bt = bt;
    }

    public BindingValue(NameComponent n, org.omg.CORBA.Object objRef, BindingType bt) {
        this.name = new NameComponent[] { n };
        this.objRef = objRef;
        this.bt = bt;
    }

    /**
     * The object reference is left out of the Binding, so only the name and the binding type reach
     * a listing.
     */
    public Binding binding() {
        return new Binding(name, this.bt);
    }
}
