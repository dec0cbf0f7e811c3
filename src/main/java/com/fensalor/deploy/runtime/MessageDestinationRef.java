/*
 * Reads a message-destination-ref element and turns it into a JNDI reference once resolved.
 * resolve looks the destination up by name in the module and copies its JNDI name; getObject then
 * builds a Reference whose url address holds that name, for RefObjectFactory to follow.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * A message-destination-ref, resolved through its message-destination-link to the JNDI name of
 * the destination.
 */
public class MessageDestinationRef extends NamedObject implements Resolveable {
    private String usage;
    private String link;

    public MessageDestinationRef() {
    }

    public MessageDestinationRef(String name, String type) {
        super(name, type);
    }

    public String getUsage() {
        return usage;
    }

    public String getLink() {
        return link;
    }

    /**
     * False only when the module has no destination of that name; a destination without a JNDI
     * name still gives true but leaves the current JNDI name as it was.
     */
    public boolean resolve(J2EEModule module, String destName) {
        MessageDestination dest = module.getMessageDestination(destName);
        if (dest == null)
            return false;
        if (dest.getJndiName() != null)
            setJndiName(dest.getJndiName());
        return true;
    }

    @Override
    public Object getObject() {
        // An unresolved ref yields null instead of a reference.
        if (!isResolved())
            return null;
        return new Reference(getType(), new StringRefAddr("url", getJndiName()),
                             RefObjectFactory.class.getName(), null);
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("message-destination-ref");
        Descriptor.skipDescription(in);
        name = in.takeLeaf("message-destination-ref-name");
        type = in.peekLeaf("message-destination-type");
        usage = in.peekLeaf("message-destination-usage");
        link = in.peekLeaf("message-destination-link");
        readInjections(in);
        in.takeEnd("message-destination-ref");
    }
}
