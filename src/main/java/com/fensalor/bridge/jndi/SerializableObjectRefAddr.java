package com.fensalor.bridge.jndi;

import javax.naming.RefAddr;

/**
 * A reference address that carries an arbitrary object as its content.
 *
 */
public class SerializableObjectRefAddr extends RefAddr {
    private Object contents;

    public SerializableObjectRefAddr(String addrType, Object contents) {
        super(addrType);
        this.contents = contents;
    }

    @Override
    public Object getContent() {
        return contents;
    }

}
