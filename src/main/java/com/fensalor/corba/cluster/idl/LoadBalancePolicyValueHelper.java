/*
 * Marshals the LoadBalancePolicyValue enum as an IDL long and builds its enum TypeCode.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class LoadBalancePolicyValueHelper
{
    private static String _id = "IDL:com/fensalor/corba/cluster/idl/LoadBalancePolicyValue:1.0";
    private static TypeCode __typeCode = null;

    public static synchronized TypeCode type () {
        if (__typeCode == null) {
            // Member order fixes the ordinals, from STICKY as 0 through WEIGHTED as 3, which are
            // the long values carried on the stream, so reordering these names changes the wire
            // values.
            __typeCode = ORB.init ().create_enum_tc (_id, "LoadBalancePolicyValue",
                new String[] { "STICKY", "ROUND_ROBIN", "RANDOM", "WEIGHTED" });
        }
        return __typeCode;
    }
    public static LoadBalancePolicyValue read (InputStream i) {
        return LoadBalancePolicyValue.from_int (i.read_long ());
    }
    public static void write (OutputStream o, LoadBalancePolicyValue value) {
        o.write_long (value.value ());
    }
} // class LoadBalancePolicyValueHelper
