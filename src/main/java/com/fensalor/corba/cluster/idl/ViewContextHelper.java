/*
 * Marshals the ViewContext struct, whose single member view_id is an IDL long, and wraps it in a
 * CORBA Any.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ViewContextHelper
{
    private static String _id = "IDL:com/fensalor/corba/cluster/idl/ViewContext:1.0";
    private static TypeCode __typeCode = null;

    public static void insert (Any a, ViewContext that) {
        // Sets the Any's TypeCode, writes the struct into the Any's own output stream, then loads
        // it back with read_value, so the Any holds the encoded value under the ViewContext type.
        OutputStream out = a.create_output_stream ();
        a.type (type ());
        write (out, that);
        a.read_value (out.create_input_stream (), type ());
    }
    public static synchronized TypeCode type () {
        if (__typeCode == null) {
            ORB orb = ORB.init ();
            StructMember[] members = {
                new StructMember ("view_id", orb.get_primitive_tc (TCKind.tk_long), null),
            };
            __typeCode = orb.create_struct_tc (_id, "ViewContext", members);
        }
        return __typeCode;
    }
    public static ViewContext read (InputStream i) {
        ViewContext value = new ViewContext ();
        // The struct has only this member, so reading the 32-bit view_id consumes the whole value.
        value.view_id = i.read_long ();
        return value;
    }
    public static void write (OutputStream o, ViewContext value) {
        o.write_long (value.view_id);
    }
} // class ViewContextHelper
