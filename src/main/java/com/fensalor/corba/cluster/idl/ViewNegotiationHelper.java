/*
 * Marshals the ViewNegotiation struct, which carries a view id, the load-balancing policy and the
 * list of cluster nodes. It delegates the last two fields to their own helpers and moves the
 * struct into and out of a CORBA Any. The type, read and write methods all share the field order
 * view_id, load_balance_policy, node_list.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ViewNegotiationHelper
{
    private static String _id = "IDL:com/fensalor/corba/cluster/idl/ViewNegotiation:1.0";
    private static TypeCode __typeCode = null;

    public static void insert (Any a, ViewNegotiation that) {
        OutputStream out = a.create_output_stream ();
        a.type (type ());
        write (out, that);
        a.read_value (out.create_input_stream (), type ());
    }
    public static ViewNegotiation extract (Any a) {
        // Reads straight from the Any's input stream without consulting its TypeCode, so the Any
        // must already hold a ViewNegotiation.
        return read (a.create_input_stream ());
    }
    public static synchronized TypeCode type () {
        if (__typeCode == null) {
            ORB orb = ORB.init ();
            // The nested TypeCodes come from the cached type methods of the other helpers, so
            // building this one also builds the TypeCodes of the enum and the node list.
            StructMember[] members = {
                new StructMember ("view_id", orb.get_primitive_tc (TCKind.tk_long), null),
                new StructMember ("load_balance_policy", LoadBalancePolicyValueHelper.type (), null),
                new StructMember ("node_list", ClusterNodeListHelper.type (), null),
            };
            __typeCode = orb.create_struct_tc (_id, "ViewNegotiation", members);
        }
        return __typeCode;
    }
    public static ViewNegotiation read (InputStream i) {
        ViewNegotiation value = new ViewNegotiation ();
        value.view_id = i.read_long ();
        value.load_balance_policy = LoadBalancePolicyValueHelper.read (i);
        value.node_list = ClusterNodeListHelper.read (i);
        return value;
    }
    public static void write (OutputStream o, ViewNegotiation value) {
        o.write_long (value.view_id);
        LoadBalancePolicyValueHelper.write (o, value.load_balance_policy);
        ClusterNodeListHelper.write (o, value.node_list);
    }
} // class ViewNegotiationHelper
