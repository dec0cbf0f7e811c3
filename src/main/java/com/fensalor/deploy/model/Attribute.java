/*
 * Keeps a name and a changeable value for one attribute, tied to the DDBeanImpl that owns it.
 * writeXml emits the current value as a single attribute through the given XmlWriter.
 */
package com.fensalor.deploy.model;

import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;

/**
 * An attribute of an element of a deployment descriptor tree.
 */
public class Attribute {
    private final DDBeanImpl parent;
    private final String name;
    private String value;

    public Attribute(DDBeanImpl parent, String name, String value) {
        this.parent = parent;
        this.name = name;
        this.value = value;
    }

    public DDBeanImpl getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The parent and name stay fixed after construction; only the value can change.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public void writeXml(XmlWriter out) throws IOException {
        out.writeAttribute(name, value);
    }
}
