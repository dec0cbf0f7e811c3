package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * A method element of a descriptor: ejb-name, method-intf, method-name ("*" for all methods) and
 * the optional parameter type names. Interface codes: 0 any, 1 Home, 2 Remote, 3 LocalHome,
 * 4 Local, 5 ServiceEndpoint, 6 Timer, 7 MessageEndpoint, 8 LifecycleCallback.
 */
public class EJBMethod {
    /**
     * The index is the interface code. Entry 0 is null because code 0 means any interface and has
     * no name.
     */
    static final String[] INTF_NAMES = {
        null, "Home", "Remote", "LocalHome", "Local", "ServiceEndpoint",
        "Timer", "MessageEndpoint", "LifecycleCallback"
    };

    private String ejbName;
    private int intf;
    /**
     * Defaults to "*", so an element built without a method matches all methods.
     */
    private String name = "*";
    private String[] paramTypes;

    public EJBMethod() {
    }

    /**
     * A null method stands for all methods of the bean.
     */
    public EJBMethod(String ejbName, int intf, Method method) {
        this.ejbName = ejbName;
        this.intf = intf;
        if (method != null) {
            name = method.getName();
            Class<?>[] types = method.getParameterTypes();
            // Parameter names are kept in descriptor form, so they compare directly with
            // method-param text.
            paramTypes = new String[types.length];
            for (int i = 0; i < types.length; i++)
                paramTypes[i] = typeName(types[i]);
        }
    }

    /**
     * Reads a whole method element.
     */
    public EJBMethod(XmlReader in) throws IOException, ScanException {
        in.takeStart("method");
        Descriptor.skipDescription(in);
        ejbName = in.takeLeaf("ejb-name");
        String s = in.peekLeaf("method-intf");
        if (s != null) {
            // -1 marks an unknown name until the loop finds it. Without method-intf the code stays
            // 0, any interface.
            intf = -1;
            for (int i = 1; i < INTF_NAMES.length; i++) {
                if (INTF_NAMES[i].equals(s))
                    intf = i;
            }
            if (intf == -1)
                throw new ScanException("Invalid method-intf: " + s, in.getLocator());
        }
        readNamedMethod(in);
        in.takeEnd("method");
    }

    /**
     * Reads method-name and the optional method-params.
     */
    public void readNamedMethod(XmlReader in) throws IOException, ScanException {
        name = in.takeLeaf("method-name");
        if (in.atStart("method-params")) {
            in.takeStart("method-params");
            List<String> list = Utils.newList();
            while (in.atStart("method-param"))
                list.add(in.takeLeaf("method-param"));
            in.takeEnd("method-params");
            paramTypes = list.toArray(new String[list.size()]);
        }
    }

    public String getEjbName() {
        return ejbName;
    }

    public int getIntf() {
        return intf;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the parameters were not given.
     */
    public String[] getParameterTypeNames() {
        return paramTypes;
    }

    public boolean isDefault() {
        return "*".equals(name);
    }

    /**
     * Returns how closely the method is described: -1 no match, 0 all methods, 1 the name, 2 the
     * name and parameters; a given interface adds 3 more.
     */
    public int match(Method method, int intf) {
        // An interface code of 0 on either side matches every interface.
        if (this.intf != 0 && intf != 0 && this.intf != intf)
            return -1;
        int level;
        if (isDefault()) {
            level = 0;
        } else {
            if (!name.equals(method.getName()))
                return -1;
            if (paramTypes == null) {
                level = 1;
            } else {
                Class<?>[] types = method.getParameterTypes();
                if (types.length != paramTypes.length)
                    return -1;
                for (int i = 0; i < types.length; i++) {
                    if (!paramTypes[i].equals(typeName(types[i])))
                        return -1;
                }
                level = 2;
            }
        }
        // Example: name and parameters on Local give 5, and "*" with no interface gives 0. A "*"
        // bound to an interface gives 3, so it outranks every interface-free match, even one with
        // full parameters (2).
        return (this.intf != 0) ? level + 3 : level;
    }

    /**
     * As match(Method, int), and the bean name must also agree when this element names one.
     */
    public int match(String ejbName, Method method, int intf) {
        // A missing or "*" bean name applies to every bean.
        if (this.ejbName != null && !this.ejbName.equals("*") && !this.ejbName.equals(ejbName))
            return -1;
        return match(method, intf);
    }

    /**
     * True when this element covers every method the other one describes.
     */
    public boolean match(EJBMethod other) {
        if (ejbName != null && other.ejbName != null && !ejbName.equals(other.ejbName))
            return false;
        // Unlike match(Method, int), an interface given here must equal the other's exactly; a 0
        // on the other side does not satisfy it.
        if (intf != 0 && intf != other.intf)
            return false;
        if (isDefault())
            return true;
        if (!name.equals(other.name))
            return false;
        // Without parameters this element covers every overload of the name.
        return paramTypes == null || Arrays.equals(paramTypes, other.paramTypes);
    }

    /**
     * The methods of the class this element describes; all public methods for "*".
     */
    public Method[] getEjbMethods(Class<?> clazz) {
        List<Method> list = Utils.newList();
        // Walks up to, but not into, Object, so Object's methods are never listed.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isSynthetic() || match(m, 0) == -1)
                    continue;
                // For "*" only public instance methods are kept.
                if (isDefault() && (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())))
                    continue;
                // Subclass methods are listed first, so a superclass method with the same name and
                // parameter types is treated as overridden and left out.
                boolean hidden = false;
                for (Method s : list) {
                    if (s.getName().equals(m.getName())
                        && Arrays.equals(s.getParameterTypes(), m.getParameterTypes()))
                        hidden = true;
                }
                if (!hidden)
                    list.add(m);
            }
        }
        return list.toArray(new Method[list.size()]);
    }

    /**
     * Descriptor form of a type name: "int", "java.lang.String", "byte[]".
     */
    static String typeName(Class<?> type) {
        // Example: String[][] gives "java.lang.String[][]" rather than the JVM name
        // "[[Ljava.lang.String;".
        if (type.isArray())
            return typeName(type.getComponentType()) + "[]";
        return type.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EJBMethod))
            return false;
        EJBMethod m = (EJBMethod)o;
        return intf == m.intf && name.equals(m.name)
            && (ejbName == null ? m.ejbName == null : ejbName.equals(m.ejbName))
            && Arrays.equals(paramTypes, m.paramTypes);
    }

    @Override
    public int hashCode() {
        // Parameters are left out of the hash; overloads share a bucket, and equals still tells
        // them apart.
        return name.hashCode() + intf + (ejbName == null ? 0 : ejbName.hashCode());
    }

    @Override
    public String toString() {
        return ejbName + "." + name + (paramTypes == null ? "" : Arrays.toString(paramTypes));
    }
}
