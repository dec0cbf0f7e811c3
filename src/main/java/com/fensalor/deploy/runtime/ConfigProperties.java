/*
 * Keeps declared configuration properties, each a name, a type name and a default value, plus a
 * map of override values, and applies them to a JavaBean by reflection. Declarations come from
 * readXml, addConfigProperty or introspecting a bean class. Overrides come from setProperty,
 * setProperties or readConfig, which accept only names already declared, so declarations must be
 * loaded first. setJavaBeanProperties takes each declared property's override or default, checks
 * it against the bean's writable property, converts the text and calls the setter.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.InvalidPropertyException;

public class ConfigProperties {
    private static final int INITIAL_CAPACITY = 5;
    /**
     * Each entry takes three consecutive slots in data, in the order name, type, value.
     */
    private static final int NUM_FIELDS = 3;

    /**
     * Entry i starts at index i*3, so entry 2 fills slots 6, 7 and 8. Only the first size entries
     * hold data.
     */
    private String[] data = new String[INITIAL_CAPACITY * NUM_FIELDS];
    private int size;
    /**
     * Override values by property name; they take priority over declared defaults in getProperty
     * and setJavaBeanProperties(Object).
     */
    private Map<String, String> properties =  new HashMap<String, String>();

    private static final int nameIndex(int i)  { return i * NUM_FIELDS + 0; }
    private static final int typeIndex(int i)  { return i * NUM_FIELDS + 1; }
    private static final int valueIndex(int i) { return i * NUM_FIELDS + 2; }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = data.length / NUM_FIELDS;
        if (minCapacity > oldCapacity) {
            String[] oldData = data;
            // Capacity grows by half plus one entry, so 5 becomes 8 and then 13, unless
            // minCapacity asks for more. Only the size*3 used slots are copied.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            data = new String[newCapacity * NUM_FIELDS];
            System.arraycopy(oldData, 0, data, 0, size * NUM_FIELDS);
        }
    }

    public ConfigProperties() {}

    public ConfigProperties(Class beanClass) throws IntrospectionException {
        this();
        BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            // Only properties with both a getter and a setter are declared, each with its type's
            // class name and no default value.
            if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                addConfigProperty(pd.getName(), pd.getPropertyType().getName(), null);
            }
        }
    }

    public void addConfigProperty(String name, String type, String value) {
        ensureCapacity(size + 1);
        // The array is read only after ensureCapacity, which may have replaced it. Names are not
        // checked for duplicates, and indexOf returns the first match, so a later entry with the
        // same name is never found by name.
        String[] data = this.data;
        int i = size++;
        data[nameIndex(i)]  = name;
        data[typeIndex(i)]  = type;
        data[valueIndex(i)] = value;
    }

    public void setProperty(String name, String value) {
        // Undeclared names are dropped without notice, so an override set before its declaration
        // is lost.
        if (indexOf(name) != -1) {
            properties.put(name, value);
        }
    }

    public void setProperties(Map<String, String> props) {
        for (Map.Entry<String, String> e : props.entrySet()) {
            setProperty(e.getKey(), e.getValue());
        }
    }

    public String getProperty(String name) {
        String value = properties.get(name);
        // A null from the map means either no override or an override of null; in both cases the
        // declared default is used, or null when the name is undeclared.
        if (value == null) {
            int i = indexOf(name);
            if (i != -1) {
                value = getValue(i);
            }
        }
        return value;
    }

    public int size() {
        return size;
    }

    public int indexOf(String name) {
        for (int i = 0; i < size; i++) {
            // The match is exact and case-sensitive, while setJavaBeanProperties matches bean
            // property names ignoring case.
            if (name.equals(data[nameIndex(i)])) {
                return i;
            }
        }
        return -1;
    }

    public String getName(int index) {
        return data[nameIndex(index)];
    }

    public String getType(int index) {
        return data[typeIndex(index)];
    }

    public String getValue(int index) {
        return data[valueIndex(index)];
    }

    public void setJavaBeanProperties(Object bean) throws IntrospectionException, ResourceException {
        setJavaBeanProperties(bean, properties);
    }

    public void setJavaBeanProperties(Object bean, Map<String, String> properties) throws IntrospectionException, ResourceException {
        Class beanClass = bean.getClass();
        BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
        PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();

        for (int i = 0; i < size; i++) {
            // Find the property descriptor corresponding to name.
            String name = getName(i);
            String type = getType(i);
            // Values come from the map passed in. A declared property with neither an override nor
            // a default is skipped and the bean is left unchanged.
            String value = properties.get(name);
            if (value == null) {
                value = getValue(i);
            }
            if (value != null) {
                PropertyDescriptor pd = null;
                for (PropertyDescriptor x : pds) {
                    if (name.equalsIgnoreCase(x.getName())) {
                        pd = x;
                        break;
                    }
                }
                if (pd == null || pd.getWriteMethod() == null) {
                    throw new InvalidPropertyException(
                            "The property '" + name + "' not found " + "in class '" + beanClass.getName() + "'");
                }

                Class typeClass = pd.getPropertyType();
                // The declared type must name either the bean property's class or the class that
                // Utils.getWrapperClass returns for it.
                if (!type.equals(typeClass.getName()) && !type.equals(Utils.getWrapperClass(typeClass).getName())) {
                    throw new InvalidPropertyException(
                            "Class '" + type + "' does not match " + "the type of property '" + name + "' in class '"
                                    + beanClass.getName() + "'");
                }

                Object valueObj = convert(typeClass, value);
                // convert returns null for an empty string on a char property and for a type with
                // no PropertyEditor.
                if (valueObj == null) {
                    throw new InvalidPropertyException(
                            "Unsupported property type '" + type + "' of property '" + name + "' in class '"
                                    + beanClass.getName() + "'");
                }

                // Call the property setter through reflection.
                try {
                    Method setter = pd.getWriteMethod();
                    setter.invoke(bean, valueObj);
                } catch (InvocationTargetException ex) {
                    Throwable t = ex.getTargetException();
                    // An exception thrown by the setter is wrapped in a ResourceException that
                    // keeps it as the cause; an Error is rethrown unchanged.
                    if (t instanceof Exception) {
                        ResourceException rex = new ResourceException(
                                "Cannot set property '" + name + "' with value '" + value + "'");
                        rex.initCause(t);
                        throw rex;
                    } else if (t instanceof Error) {
                        throw (Error) t;
                    }
                } catch (Exception ex) {
                    ResourceException rex = new ResourceException(
                            "Cannot set property '" + name + "' with value '" + value + "'");
                    rex.initCause(ex);
                    throw rex;
                }
            }
        }
    }

    /**
     * A parse failure, such as Integer.valueOf on the text abc, throws NumberFormatException from
     * here, and setJavaBeanProperties does not catch it. Boolean.valueOf gives true only for the
     * text true in any letter case, and false otherwise.
     */
    private static Object convert(Class t, String s) {
        if (s == null)
            return null;
        if (t == String.class)
            return s;
        if (t == Object.class)
            return s;
        if (t == Boolean.class || t == boolean.class) {
            return Boolean.valueOf(s);
        } else if (t == Byte.class || t == byte.class) {
            return Byte.valueOf(s);
        } else if (t == Character.class || t == char.class) {
            // Only the first character is kept; an empty string gives null.
            return s.length() > 0 ? new Character(s.charAt(0)) : null;
        } else if (t == Short.class || t == short.class) {
            return Short.valueOf(s);
        } else if (t == Integer.class || t == int.class) {
            return Integer.valueOf(s);
        } else if (t == Long.class || t == long.class) {
            return Long.valueOf(s);
        } else if (t == Float.class || t == float.class) {
            return Float.valueOf(s);
        } else if (t == Double.class || t == double.class) {
            return Double.valueOf(s);
        } else {
            // Any other type is converted by its registered PropertyEditor through setAsText.
            PropertyEditor editor = PropertyEditorManager.findEditor(t);
            if (editor != null) {
                editor.setAsText(s);
                return editor.getValue();
            } else {
                return null;
            }
        }
    }

    void readXml(XmlReader in) throws IOException, ScanException {
        // Reads consecutive config-property elements. Name and type are required; the value is
        // optional and stays null when absent.
        while (in.atStart("config-property")) {
            // <config-property>
            in.takeStart();
            // <description>
            Descriptor.skipDescription(in);
            // <config-property-name>
            String name = in.takeLeaf("config-property-name");
            // <config-property-type>
            String type = in.takeLeaf("config-property-type");
            // <config-property-value>
            String value = in.peekLeaf("config-property-value");
            addConfigProperty(name, type, value);
            // </config-property>
            in.takeEnd();
        }
    }

    void readConfig(XmlReader in) throws IOException, ScanException {
        // Each property element becomes an override, subject to setProperty's rule that the name
        // must already be declared.
        while (in.atStart("property")) {
            // <property>
            in.takeStart();
            String name = in.takeAttribute("name");
            String value = in.takeAttribute("value");
            setProperty(name, value);
            // </property>
            in.takeEnd();
        }
    }

    void writeConfig(XmlWriter out) throws IOException {
        int count = size();
        // Writes each entry's declared value, not the overrides in properties, and skips entries
        // with no value.
        for (int i = 0; i < count; i++) {
            String name = getName(i);
            String value = getValue(i);
            if (value != null) {
                out.writeStartTag("property");
                out.writeAttribute("name", name);
                out.writeAttribute("value", value);
                out.writeEndTag("property");
            }
        }
    }
}
