/*
 * Holds an env-entry whose value is kept as text and converted by its type name only when
 * getObject is called. When there is no value but the inherited state counts as resolved,
 * getObject returns a JNDI Reference for RefObjectFactory carrying the JNDI name as its url
 * address. override copies a non-null value from a merged entry, so a later entry without a value
 * keeps the earlier one. readXml reads the name, the optional type and value, and the injection
 * targets.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * An env-entry: a simple value of a wrapper type, a String, a Class or an enum, or a lookup name.
 */
public class EnvEntry extends NamedObject {
    private String value;

    public EnvEntry() {
    }

    public EnvEntry(String name, String type, String value) {
        super(name, type);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean isResolved() {
        return value != null || super.isResolved();
    }

    @Override
    public void override(NamedObject from) {
        super.override(from);
        // The inherited override runs first; only a non-null value from another EnvEntry replaces
        // this one.
        if (from instanceof EnvEntry && ((EnvEntry)from).value != null)
            value = ((EnvEntry)from).value;
    }

    /**
     * The typed value; with no value, a reference to the lookup name, or null.
     */
    @Override
    public Object getObject() {
        if (value == null) {
            // No value and nothing resolved in the superclass gives null, the case injectResources
            // skips.
            if (!super.isResolved())
                return null;
            return new Reference(type, new StringRefAddr("url", getJndiName()),
                                 RefObjectFactory.class.getName(), null);
        }
        return convert(type, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(String type, String value) {
        // Numbers, booleans, classes and enums use the trimmed text, but a String keeps the raw
        // value and a char takes the raw first character, so " x" as a char gives a space and
        // empty text gives a space too.
        String v = value.trim();
        if (type == null || type.equals("java.lang.String"))
            return value;
        // A malformed number throws NumberFormatException; a Boolean of any text but "true" in any
        // case is false.
        if (type.equals("java.lang.Integer") || type.equals("int"))
            return Integer.valueOf(v);
        if (type.equals("java.lang.Boolean") || type.equals("boolean"))
            return Boolean.valueOf(v);
        if (type.equals("java.lang.Long") || type.equals("long"))
            return Long.valueOf(v);
        if (type.equals("java.lang.Double") || type.equals("double"))
            return Double.valueOf(v);
        if (type.equals("java.lang.Float") || type.equals("float"))
            return Float.valueOf(v);
        if (type.equals("java.lang.Short") || type.equals("short"))
            return Short.valueOf(v);
        if (type.equals("java.lang.Byte") || type.equals("byte"))
            return Byte.valueOf(v);
        if (type.equals("java.lang.Character") || type.equals("char"))
            return Character.valueOf(value.length() > 0 ? value.charAt(0) : ' ');
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Classes are loaded through the context class loader without being initialized; for
            // an enum type the trimmed value must name a constant, else Enum.valueOf throws.
            if (type.equals("java.lang.Class"))
                return Class.forName(v, false, loader);
            Class<?> c = Class.forName(type, false, loader);
            if (c.isEnum())
                return Enum.valueOf((Class<Enum>)c, v);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Invalid env-entry type or value: " + type + " " + value);
        }
        // A type that loads but is neither handled above nor an enum is rejected here.
        throw new IllegalArgumentException("Invalid env-entry type: " + type);
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("env-entry");
        Descriptor.skipDescription(in);
        name = in.takeLeaf("env-entry-name");
        type = in.peekLeaf("env-entry-type");
        // Whitespace is preserved, which is why convert trims only where the type needs it.
        value = in.peekLeaf("env-entry-value", XmlReader.WS_PRESERVE);
        readInjections(in);
        in.takeEnd("env-entry");
    }
}
