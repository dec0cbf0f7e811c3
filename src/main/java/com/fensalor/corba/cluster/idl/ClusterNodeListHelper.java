/*
 * Marshals a sequence of ClusterNode as an IDL long count followed by each node, written through
 * ClusterNodeHelper. Its TypeCode is an alias over an unbounded sequence of the ClusterNode
 * struct.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class ClusterNodeListHelper
{
    private static String _id = "IDL:com/fensalor/corba/cluster/idl/ClusterNodeList:1.0";
    private static TypeCode __typeCode = null;

    public static synchronized TypeCode type () {
        if (__typeCode == null) {
            ORB orb = ORB.init ();
            __typeCode = orb.create_alias_tc (_id, "ClusterNodeList",
                orb.create_sequence_tc (0, ClusterNodeHelper.type ()));
        }
        return __typeCode;
    }
    public static ClusterNode[] read (InputStream i) {
        // The array is sized from the count read off the stream, so write must emit the count
        // before the elements; a count of 0 yields an empty array and reads nothing more.
        ClusterNode[] value = new ClusterNode[i.read_long ()];
        for (int n = 0; n < value.length; n++) {
            value[n] = ClusterNodeHelper.read (i);
        }
        return value;
    }
    public static void write (OutputStream o, ClusterNode[] value) {
        o.write_long (value.length);
        for (int n = 0; n < value.length; n++) {
            ClusterNodeHelper.write (o, value[n]);
        }
    }
} // class ClusterNodeListHelper
