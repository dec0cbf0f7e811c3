package com.fensalor.corba.rmi.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Java to IDL name mapping of RMI-IIOP: scoped type names, exception, sequence and
 * repository names, and the operation names of remote methods (attributes, overloads and names
 * that differ only in case).
 */
final class IDLNames {

    private IDLNames() {
    }

    /**
     * The scoped IDL name of a Java class name: a.b.C gives a::b::C, an inner class a.B$C gives
     * a::B__C; a boxed IDL entity goes into the boxedIDL module.
     */
    static String getTypeName(String javaName, boolean boxed) {
        String[] parts = javaName.split("\\.");
        StringBuilder sb = new StringBuilder();
        if (boxed) {
            sb.append(Constants.IDL_BOXEDIDL_MODULE);
        }
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(Constants.IDL_NAME_SEPARATOR);
            }
            String[] inner = parts[i].split("\\$", -1);
            for (int j = 0; j < inner.length; j++) {
                if (j > 0) {
                    sb.append("__");
                }
                sb.append(convertName(inner[j]));
            }
        }
        return sb.toString();
    }

    /** The last part of a scoped name. */
    static String getIDLTypeName(String idlName) {
        int i = idlName.lastIndexOf(Constants.IDL_NAME_SEPARATOR);
        return i < 0 ? idlName : idlName.substring(i + Constants.IDL_NAME_SEPARATOR.length());
    }

    /** The module part of a scoped name; "" for an unscoped one. */
    static String getIDLModuleName(String idlName) {
        int i = idlName.lastIndexOf(Constants.IDL_NAME_SEPARATOR);
        return i < 0 ? "" : idlName.substring(0, i);
    }

    /** The IDL exception of an exception type: a::FooException gives a::FooEx, a::Foo a::FooEx. */
    static String getExceptionName(String idlName) {
        String name = idlName;
        if (name.endsWith(Constants.EXCEPTION_SUFFIX)) {
            name = name.substring(0, name.length() - Constants.EXCEPTION_SUFFIX.length());
        }
        return name + Constants.EX_SUFFIX;
    }

    /** The boxed sequence of an array: int[][] gives org::omg::boxedRMI::seq2_long. */
    static String getArrayName(Type element, int dimension) {
        String module = getIDLModuleName(element.getIDLName());
        String name = getIDLTypeName(element.getIDLName()).replace(' ', '_');
        return Constants.IDL_SEQUENCE_MODULE
            + (module.length() > 0 ? module + Constants.IDL_NAME_SEPARATOR : "")
            + Constants.IDL_SEQUENCE + dimension + "_" + name;
    }

    /** The repository id of an IDL name: a::FooEx gives IDL:a/FooEx:1.0. */
    static String getRepositoryID(String idlName) {
        return Constants.IDL_REPOSITORY_ID_PREFIX
            + idlName.replace(Constants.IDL_NAME_SEPARATOR, "/")
            + Constants.IDL_REPOSITORY_ID_VERSION;
    }

    /**
     * Gives each method without a name its operation name. Property accessors that throw only
     * RemoteExceptions become attributes (getFoo/isFoo: _get_foo, with a matching setFoo:
     * _set_foo); overloaded methods get their argument types appended (foo__long__CORBA_WStringValue);
     * names that differ only in case get the positions of their capitals appended. Methods that
     * already have a name keep it: an implementation type shares the methods of its interfaces,
     * whose names are fixed by the interface.
     */
    static void setMethodNames(RemoteMethod[] methods) {
        int count = methods.length;
        String[] names = new String[count];
        int[] kinds = new int[count];
        Map<String, Integer> getters = new HashMap<String, Integer>();
        Map<String, Integer> javaNames = new HashMap<String, Integer>();

        for (int i = 0; i < count; i++) {
            RemoteMethod m = methods[i];
            String name = m.getName();
            Integer n = javaNames.get(name);
            javaNames.put(name, n == null ? 1 : n + 1);
            kinds[i] = Constants.ATTRIBUTE_NONE;
            names[i] = name;
            if (!throwsOnlyRemote(m)) {
                continue;
            }
            int params = m.getArguments().length;
            Class ret = m.getReturnType().getClassDef();
            if (name.startsWith("get") && name.length() > 3 && params == 0 && ret != void.class) {
                kinds[i] = Constants.ATTRIBUTE_GET;
                names[i] = attributeName(name.substring(3));
                getters.put(names[i], i);
            } else if (name.startsWith("is") && name.length() > 2 && params == 0
                       && ret == boolean.class) {
                kinds[i] = Constants.ATTRIBUTE_IS;
                names[i] = attributeName(name.substring(2));
                getters.put(names[i], i);
            }
        }
        // A setter is an attribute only with a getter of the same name and type.
        for (int i = 0; i < count; i++) {
            RemoteMethod m = methods[i];
            String name = m.getName();
            if (name.startsWith("set") && name.length() > 3 && m.getArguments().length == 1
                && m.getReturnType().getClassDef() == void.class && throwsOnlyRemote(m)) {
                Integer g = getters.get(attributeName(name.substring(3)));
                if (g != null && methods[g].getReturnType().getClassDef()
                    == m.getArguments()[0].getClassDef()) {
                    kinds[i] = Constants.ATTRIBUTE_SET;
                    names[i] = names[g];
                    kinds[g] = kinds[g] == Constants.ATTRIBUTE_IS ? Constants.ATTRIBUTE_IS_RW
                        : Constants.ATTRIBUTE_GET_RW;
                }
            }
        }

        NameContext context = new NameContext();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < count; i++) {
            String name = convertName(names[i]);
            if (kinds[i] == Constants.ATTRIBUTE_NONE && javaNames.get(names[i]) > 1) {
                StringBuilder sb = new StringBuilder(name).append("__");
                Type[] args = methods[i].getArguments();
                for (int j = 0; j < args.length; j++) {
                    if (j > 0) {
                        sb.append("__");
                    }
                    sb.append(mangledTypeName(args[j].getIDLName()));
                }
                name = sb.toString();
            }
            names[i] = name;
            // Each spelling is put once.
            if (seen.add(name)) {
                context.put(name);
            }
        }
        for (int i = 0; i < count; i++) {
            if (methods[i].idlName == null) {
                methods[i].idlName = Constants.ATTRIBUTE_WIRE_PREFIX[kinds[i]]
                    + context.get(names[i]);
            }
        }
    }

    /**
     * A scoped name in an overloaded operation name: the parts joined by underscores, without
     * the underscore that escapes a keyword; java::lang::_Object gives java_lang_Object.
     */
    private static String mangledTypeName(String idlName) {
        String[] parts = idlName.split(Constants.IDL_NAME_SEPARATOR);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("_") && isKeyword(part.substring(1))) {
                part = part.substring(1);
            }
            sb.append(i > 0 ? "_" : "").append(part.replace(' ', '_'));
        }
        return sb.toString();
    }

    private static boolean isKeyword(String name) {
        for (int i = 0; i < Constants.IDL_KEYWORDS.length; i++) {
            if (Constants.IDL_KEYWORDS[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean throwsOnlyRemote(RemoteMethod m) {
        CompoundType[] exceptions = m.getExceptions();
        for (int i = 0; i < exceptions.length; i++) {
            if (exceptions[i].isCheckedException() && !exceptions[i].isRemoteExceptionOrSubclass()) {
                return false;
            }
        }
        return true;
    }

    /** Foo gives foo; URL stays URL. */
    private static String attributeName(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0))
            && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * One Java identifier as an IDL identifier: characters IDL lacks become Uxxxx, a leading
     * underscore gets a J before it, and a name that clashes with an IDL keyword (in any case)
     * gets an underscore before it.
     */
    private static String convertName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c).toUpperCase();
                sb.append('U').append("0000".substring(hex.length())).append(hex);
            }
        }
        String result = sb.toString();
        if (result.startsWith("_")) {
            result = "J" + result;
        }
        return isKeyword(result) ? "_" + result : result;
    }
}
