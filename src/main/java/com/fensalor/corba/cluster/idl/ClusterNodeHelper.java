/*
 * Marshals the ClusterNode struct to and from CORBA streams and builds its TypeCode on the first
 * request. The stream carries no field names, so read and write must handle the fields in the same
 * order: host_name, then port, then weight. The TypeCode lists the members in that order too.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ClusterNodeHelper
{
    private static String _id = "IDL:com/fensalor/corba/cluster/idl/ClusterNode:1.0";
    private static TypeCode __typeCode = null;

    public static synchronized TypeCode type () {
        // The TypeCode is built lazily from the singleton ORB and cached; the method is
        // synchronized, so concurrent first calls assign it once.
        if (__typeCode == null) {
            ORB orb = ORB.init ();
            TypeCode tcShort = orb.get_primitive_tc (TCKind.tk_short);
            // Bound 0 makes host_name an unbounded string; port and weight are both IDL shorts, so
            // their values must fit in 16 bits.
            StructMember[] members = {
                new StructMember ("host_name", orb.create_string_tc (0), null),
                new StructMember ("port", tcShort, null),
                new StructMember ("weight", tcShort, null),
            };
            __typeCode = orb.create_struct_tc (_id, "ClusterNode", members);
        }
        return __typeCode;
    }
    public static ClusterNode read (InputStream i) {
        ClusterNode value = new ClusterNode ();
        value.host_name = i.read_string ();
        value.port = i.read_short ();
        value.weight = i.read_short ();
        return value;
    }
    public static void write (OutputStream o, ClusterNode value) {
        o.write_string (value.host_name);
        o.write_short (value.port);
        o.write_short (value.weight);
    }
} // class ClusterNodeHelper
