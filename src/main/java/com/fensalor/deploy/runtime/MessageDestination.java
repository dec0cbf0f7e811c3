/*
 * Pairs a message destination name with the JNDI name it maps to, filled either through the
 * setters or by reading a message-destination element.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * A message-destination declared by a module, mapped to a global JNDI name.
 */
public class MessageDestination {
    private String name;
    private String jndiName;

    public MessageDestination() {
    }

    public MessageDestination(XmlReader in) throws IOException, ScanException {
        in.takeStart("message-destination");
        Descriptor.readDescriptionGroup(in);
        name = in.takeLeaf("message-destination-name");
        String mapped = in.peekLeaf("mapped-name");
        String lookup = in.peekLeaf("lookup-name");
        // lookup-name wins over mapped-name: mapped "jms/A" with lookup "jms/B" gives "jms/B", and
        // with neither present the JNDI name stays null.
        jndiName = (lookup != null) ? lookup : mapped;
        in.takeEnd("message-destination");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
}
