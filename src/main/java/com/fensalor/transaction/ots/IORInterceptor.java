/*
 * Portable interceptor that adds a TAG_OTS_POLICY component to every IOR the ORB builds. The
 * component holds the effective OTS policy value as an unsigned short, encoded with the codec
 * given to the constructor.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.Any;
import org.omg.CosTransactions.OTSPolicy;
import org.omg.IOP.Codec;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;

public class IORInterceptor extends org.omg.CORBA.LocalObject
                            implements org.omg.PortableInterceptor.IORInterceptor {
    private Codec codec;

    public IORInterceptor(Codec codec) {
        this.codec = codec;
    }

    public String name() {
        return getClass().getName();
    }

    public void destroy() {}

    public void establish_components(IORInfo info) {
        // FORBIDS is used when no OTS policy is in effect or when the lookup is rejected with
        // INV_POLICY.
        short otsPolicyValue = org.omg.CosTransactions.FORBIDS.value;
        try {
            // 56: OTS policy type
            OTSPolicy otsPolicy = (OTSPolicy)info.get_effective_policy(org.omg.CosTransactions.OTS_POLICY_TYPE.value);
            if ( otsPolicy != null )
                otsPolicyValue = otsPolicy.value();
        } catch (org.omg.CORBA.INV_POLICY ipex) {}

        TaggedComponent otsComp;
        // The value is wrapped in an Any and encoded with the codec; an encoding failure surfaces
        // as INTERNAL, and no component is added.
        try {
            Any otsAny = org.omg.CORBA.ORB.init().create_any();
            otsAny.insert_ushort(otsPolicyValue);
            // 31: OTS policy component tag
            otsComp = new TaggedComponent(org.omg.IOP.TAG_OTS_POLICY.value, codec.encode_value(otsAny));
        } catch (org.omg.IOP.CodecPackage.InvalidTypeForEncoding ex) {
            throw new org.omg.CORBA.INTERNAL();
        }
        info.add_ior_component(otsComp);
    }
}
