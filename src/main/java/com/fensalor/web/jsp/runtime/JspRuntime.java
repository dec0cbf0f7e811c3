/*
 * Static helpers for JSP page execution. The bean methods find a bean by name through
 * PageContext.findAttribute and locate its getter or setter through BeanUtils. Every String value
 * passes through set, which uses either the property's own editor or convert to reach the
 * property's type. getIterator turns any supported map, collection, iterator, enumeration or array
 * into an Iterator, boxing primitive elements one at a time. writeUTF and readUTF are a matched
 * pair for a length-prefixed character encoding, and getThrowable resolves the current error for a
 * request.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.util.BeanUtils;
import com.fensalor.util.BeanUtils.BeanProperty;
import com.fensalor.web.resources.Resources;

import java.beans.IntrospectionException;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.operamasks.el.eval.Coercion;

public final class JspRuntime {

    public static final Object getProperty(PageContext context, String beanName, String property)
            throws Exception {
        // findAttribute searches the page, request, session and application scopes in that order;
        // a missing bean is an error here, never a silent null.
        Object bean = context.findAttribute(beanName);
        if (bean == null)
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND", beanName));

        // An IntrospectionException from BeanUtils propagates unchanged because this method
        // declares Exception; a null getter becomes a property-not-found error.
        Method getter = BeanUtils.getReadMethod(bean.getClass(), property);
        if (getter != null) {
            try {
                return getter.invoke(bean);
            } catch (InvocationTargetException e) {
                // The reflection wrapper is removed so the caller sees the exception the getter
                // itself threw; exceptions and errors are rethrown as they are, and any other
                // Throwable is wrapped in JspException.
                Throwable t = e.getTargetException();
                if (t instanceof Exception)
                    throw (Exception)t;
                if (t instanceof Error)
                    throw (Error)t;
                throw new JspException(t);
            }
        } else {
            throw new JspException(Resources._T("JSPRT_PROPERTY_NOT_FOUND", property));
        }
    }

    public static void setProperties(PageContext context, String beanName) throws Exception {
        Object bean = context.findAttribute(beanName);
        if (bean == null)
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND", beanName));
        // The cast assumes an HTTP request; any other request type fails with ClassCastException.
        HttpServletRequest request = (HttpServletRequest)context.getRequest();

        try {
            for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
                String param = (String)en.nextElement();
                String[] values = request.getParameterValues(param);
                // Parameters with no values, or with one empty value, are skipped, so a blank form
                // field such as ?age= leaves the bean's existing value alone. Precedence groups
                // the last test as (length == 1 && empty).
                if (values == null || values.length == 0 || values.length == 1 && values[0].length() == 0)
                    continue;
                // Parameters that match no property, or that match a read-only property, are
                // ignored rather than reported.
                BeanProperty property = BeanUtils.getProperty(bean.getClass(), param);
                if (property != null && property.getWriteMethod() != null)
                    set(bean, property, values);
            }
        } catch (IntrospectionException e) {
            // An introspection failure ends the loop without an error; properties set before it
            // stay set.
            return;
        }
    }

    public static void setProperty(PageContext context, String beanName, String property, String param)
            throws Exception
    {
        Object bean = context.findAttribute(beanName);
        if (bean == null)
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND", beanName));
        HttpServletRequest request = (HttpServletRequest)context.getRequest();

        // Here the property may be filled from a parameter with a different name; the same
        // blank-value rule applies, and a missing parameter is a no-op rather than an error.
        String[] values = request.getParameterValues(param);
        if (values == null)
            return;
        if (values.length == 0 || values.length == 1 && values[0].length() == 0)
            return;
        // The whole String array is passed on; set narrows it to its first element unless the
        // property is an array.
        setProperty(bean, property, values);
    }

    public static void setProperty(PageContext context, String beanName, String property, Object value)
            throws Exception
    {
        Object bean = context.findAttribute(beanName);
        if (bean == null)
            throw new JspException(Resources._T("JSPRT_OBJECT_NOT_FOUND", beanName));
        // The value is used as given: only String and String[] values are converted later, so any
        // other object must already fit the setter's parameter type.
        setProperty(bean, property, value);
    }

    public static void setProperty(Object bean, String name, Object value) throws Exception {
        try {
            // A bean property takes precedence over a map entry, so a Map subclass with a matching
            // setter is written through that setter.
            BeanProperty property = BeanUtils.getProperty(bean.getClass(), name);
            if (property != null) {
                set(bean, property, value);
            } else if (bean instanceof Map) {
                // For maps, a null value removes the key instead of storing null.
                if (value == null)
                    ((Map)bean).remove(name);
                else
                    ((Map)bean).put(name, value);
            } else {
                throw new JspException(Resources._T("JSPRT_PROPERTY_NOT_FOUND", name));
            }
        } catch (IntrospectionException e) {
            // An introspection failure is reported the same way as an unknown property.
            throw new JspException(Resources._T("JSPRT_PROPERTY_NOT_FOUND", name));
        }
    }

    /**
     * Applies one value to a resolved property: it narrows a String array to a single String for
     * non-array properties, converts Strings to the property type, then invokes the setter,
     * unwrapping the setter's exceptions as getProperty does.
     */
    private static final void set(Object bean, BeanProperty property, Object value)
        throws Exception
    {
        Method setter = property.getWriteMethod();
        Class type = property.getType();
        if (setter == null)
            throw new JspException(Resources._T("JSPRT_SETTER_NOT_FOUND", property.getName()));

        // Example: values {"3","4"} for a non-array property become "3", and an empty array
        // becomes null. An array-typed property receives the String array unchanged, with no
        // conversion of each element.
        if (!type.isArray() && value != null && value instanceof String[]) {
            String[] s = (String[])value;
            value = s.length == 0 ? null : s[0];
        }

        if (value instanceof String) {
            // An editor class registered on the property descriptor takes priority over convert; a
            // new instance is created on every call, so the class needs an accessible no-argument
            // constructor.
            Class editorClass = property.getDescriptor().getPropertyEditorClass();
            if (editorClass != null) {
                PropertyEditor editor = (PropertyEditor)editorClass.newInstance();
                editor.setAsText((String)value);
                value = editor.getValue();
            } else {
                // Example: "42" for an int property becomes an Integer through convert, and
                // reflection unboxes it for the setter.
                value = convert((String)value, type);
            }
        }

        try {
            // A null value for a primitive parameter makes invoke throw IllegalArgumentException.
            setter.invoke(bean, value);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Exception)
                throw (Exception)t;
            if (t instanceof Error)
                throw (Error)t;
            throw new JspException(t);
        }
    }

    /**
     * An introspection failure is reported as null, so callers cannot tell a missing getter from a
     * failed lookup; getWriteMethod below does the same for setters.
     */
    public static final Method getReadMethod(Class type, String property) {
        try {
            return BeanUtils.getReadMethod(type, property);
        } catch (IntrospectionException e) {
            return null;
        }
    }

    public static final Method getWriteMethod(Class type, String property) {
        try {
            return BeanUtils.getWriteMethod(type, property);
        } catch (IntrospectionException e) {
            return null;
        }
    }

    /**
     * Each primitive overload boxes its argument in a newly allocated wrapper, and the Object
     * overload returns its argument unchanged, so any expression can be passed where an Object is
     * expected.
     */
    public static final Object convert(boolean v) {
        return new Boolean(v);
    }

    public static final Object convert(byte v) {
        return new Byte(v);
    }

    public static final Object convert(char v) {
        return new Character(v);
    }

    public static final Object convert(float v) {
        return new Float(v);
    }

    public static final Object convert(double v) {
        return new Double(v);
    }

    public static final Object convert(int v) {
        return new Integer(v);
    }

    public static final Object convert(long v) {
        return new Long(v);
    }

    public static final Object convert(short v) {
        return new Short(v);
    }

    public static final Object convert(Object v) {
        return v;
    }

    /**
     * Turns text into a value of the given type, and null input gives null. Paired codes give the
     * same result. For the numeric and character codes an empty string gives zero or '\0', while
     * other malformed text lets NumberFormatException propagate. Example: under code 9 or 10, ""
     * gives Integer 0, "12" gives Integer 12, and "x" throws.
     */
    public static final Object convert(String s, Class type) {
        if (s == null)
            return null;

        // type codes as returned by Coercion.typeof
        switch (Coercion.typeof(type)) {
        case 1:
        case 2:
            // Boolean.valueOf is true only for "true" in any letter case, so an empty or
            // unrecognised string becomes false rather than an error.
            return Boolean.valueOf(s);

        case 3:
        case 4:
            if (s.length() == 0)
                return new Byte((byte)0);
            return Byte.valueOf(s);

        case 5:
        case 6:
            if (s.length() == 0)
                return new Character('\0');
            // Only the first character is kept, so "abc" gives 'a'.
            return new Character(s.charAt(0));

        case 7:
        case 8:
            if (s.length() == 0)
                return new Short((short)0);
            return Short.valueOf(s);

        case 9:
        case 10:
            if (s.length() == 0)
                return new Integer(0);
            return Integer.valueOf(s);

        case 11:
        case 12:
            if (s.length() == 0)
                return new Long(0L);
            return Long.valueOf(s);

        case 13:
        case 14:
            if (s.length() == 0)
                return new Float(0.0f);
            return Float.valueOf(s);

        case 15:
        case 16:
            if (s.length() == 0)
                return new Double(0.0);
            return Double.valueOf(s);

        // The string is returned as it is here, while code 21 below returns a new String copy.
        case 17:
            return s;

        case 20:
            if (s.length() == 0)
                return null;
            // Enum.valueOf needs the exact constant name; an unknown name throws
            // IllegalArgumentException.
            return Enum.valueOf(type, s);

        case 21:
            return new String(s);

        default:
            // Other types fall back to a registered JavaBeans property editor. If the editor
            // rejects the text, an empty string still yields null and any other rejection
            // propagates; with no editor, blank text gives null and anything else is a coercion
            // error.
            PropertyEditor editor = PropertyEditorManager.findEditor(type);
            if (editor != null) {
                try {
                    editor.setAsText(s);
                    return editor.getValue();
                } catch (IllegalArgumentException ex) {
                    if (s.length() == 0)
                        return null;
                    throw ex;
                }
            }
            if (s.length() == 0)
                return null;
            throw new IllegalArgumentException(
                Resources._T("JSPRT_COERCE_ERROR", s, type.getName()));
        }
    }

    @Deprecated
    public static final Object evaluateExpression(PageContext pageContext, String expressionString, Class classType) {
        // Works only on PageContextBase instances; any other PageContext fails with
        // ClassCastException.
        return ((PageContextBase)pageContext).evaluateExpression(expressionString, classType);
    }

	@Deprecated
    public static String coerceToString(Object v) {
        // This and the other deprecated coercion methods pass their arguments straight to the
        // matching Coercion method and return its result.
        return Coercion.coerceToString(v);
    }

	@Deprecated
    public static BigDecimal coerceToBigDecimal(Object v) throws ELException {
        return Coercion.coerceToBigDecimal(v);
    }

	@Deprecated
    public static BigInteger coerceToBigInteger(Object v) throws ELException {
        return Coercion.coerceToBigInteger(v);
    }

	@Deprecated
    public static Double coerceToDouble(Object v) throws ELException {
        return Coercion.coerceToDouble(v);
    }

	@Deprecated
    public static Float coerceToFloat(Object v) throws ELException {
        return Coercion.coerceToFloat(v);
    }

	@Deprecated
    public static Long coerceToLong(Object v) throws ELException {
        return Coercion.coerceToLong(v);
    }

	@Deprecated
    public static int coerceToInt(Object v) throws ELException {
        return Coercion.coerceToInt(v);
    }

	@Deprecated
    public static Integer coerceToInteger(Object v) throws ELException {
        return Coercion.coerceToInteger(v);
    }

	@Deprecated
    public static Short coerceToShort(Object v) throws ELException {
        return Coercion.coerceToShort(v);
    }

	@Deprecated
    public static Byte coerceToByte(Object v) throws ELException {
        return Coercion.coerceToByte(v);
    }

	@Deprecated
    public static Character coerceToCharacter(Object v) throws ELException {
        return Coercion.coerceToCharacter(v);
    }

	@Deprecated
	public static Boolean coerceToBoolean(Object v) throws ELException {
        return Coercion.coerceToBoolean(v);
    }

	@Deprecated
    public static <E extends Enum<E>> Enum<E> coerceToEnum(Object v, Class<E> t) throws ELException {
        return Coercion.coerceToEnum(v, t);
    }

	@Deprecated
    public static Object coerceToAny(Object v, Class<?> t) throws ELException {
        return Coercion.coerceToAny(v, t);
    }

	@Deprecated
    public static Object coerce(Object v, Class<?> t) throws ELException {
        return Coercion.coerce(v, t);
    }

    /**
     * A Map iterates over its Map.Entry objects. An Iterator is returned as it is, so the loop
     * consumes it and it cannot be walked twice. Object[] matches any array of references, such as
     * String[], but no primitive array, which is why each primitive array type has its own test.
     */
    public static Iterator getIterator(Object items) throws JspException {
        // Null gives an empty loop rather than an error.
        if (items == null)
            return Collections.EMPTY_LIST.iterator();
        else if (items instanceof Map)
            return ((Map)items).entrySet().iterator();
        else if (items instanceof Collection)
            return ((Collection)items).iterator();
        else if (items instanceof Iterator)
            return (Iterator)items;
        else if (items instanceof Enumeration)
            return toIterator((Enumeration)items);
        else if (items instanceof Object[])
            return toIterator((Object[])items);
        else if (items instanceof boolean[])
            return toIterator((boolean[])items);
        else if (items instanceof byte[])
            return toIterator((byte[])items);
        else if (items instanceof char[])
            return toIterator((char[])items);
        else if (items instanceof short[])
            return toIterator((short[])items);
        else if (items instanceof int[])
            return toIterator((int[])items);
        else if (items instanceof long[])
            return toIterator((long[])items);
        else if (items instanceof float[])
            return toIterator((float[])items);
        else if (items instanceof double[])
            return toIterator((double[])items);
        // Any other type, including a plain String, is rejected.
        throw new JspException(Resources._T("JSPRT_UNSUPPORTED_FOREACH_TYPE"));
    }

    /**
     * The array iterators read the captured array as they go, so changes made to it during the
     * loop are seen. Calling next past the end throws ArrayIndexOutOfBoundsException from the
     * array access, and remove does nothing.
     */
    private static Iterator toIterator(final Object[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return a[i++];
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final boolean[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Boolean(a[i++]);
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final byte[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Byte(a[i++]);
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final char[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Character(a[i++]);
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final short[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Short(a[i++]);
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final int[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Integer(a[i++]);
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final long[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Long(a[i++]);
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final float[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Float(a[i++]);
            }

            public void remove() {
            }
        };
    }

    private static Iterator toIterator(final double[] a) {
        return new Iterator() {
            int i = 0;

            public boolean hasNext() {
                return i < a.length;
            }

            public Object next() {
                return new Double(a[i++]);
            }

            public void remove() {
            }
        };
    }

    /**
     * Delegates to the Enumeration, which has no removal operation, so remove does nothing.
     */
    private static Iterator toIterator(final Enumeration e) {
        return new Iterator() {
            public boolean hasNext() {
                return e.hasMoreElements();
            }

            public Object next() {
                return e.nextElement();
            }

            public void remove() {
            }
        };
    }

    /**
     * 将字符串中的每个字符UTF8编码后，输出到流
     */
    public static final void writeUTF(OutputStream out, char[] chars, int len) throws IOException {
        // len goes first as four big-endian bytes, which readUTF expects; for example, len 300
        // gives 0, 0, 1, 44. Only the first len chars are encoded.
        out.write((len >>> 24) & 0xFF);
        out.write((len >>> 16) & 0xFF);
        out.write((len >>> 8) & 0xFF);
        out.write((len >>> 0) & 0xFF);

        int c;
        for (int i = 0; i < len; i++) {
            c = chars[i];
            // Zero is kept out of the one-byte form, so a NUL char takes the two-byte path as 0xC0
            // 0x80; no byte after the length prefix is ever zero.
            if (c >= 0x0001 && c <= 0x007F) {
                out.write(c);
            } else if (c > 0x07FF) {
                out.write(0xE0 | ((c >> 12) & 0x0F));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | ((c >> 0) & 0x3F));
            } else {
                out.write(0xC0 | ((c >> 6) & 0x1F));
                out.write(0x80 | ((c >> 0) & 0x3F));
            }
        }
    }

    public static final char[] readUTF(InputStream in) throws IOException {
        // A -1 from any of the four reads makes the OR negative, so a stream that ends early is
        // caught here.
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new UTFDataFormatException();

        // The count is in chars, not bytes, and it sizes the array up front.
        int len = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
        char[] chars = new char[len];

        int c, c2, c3;
        int count = 0;
        while (count < len) {
            if ((c = in.read()) == -1)
                throw new UTFDataFormatException();
            // The lead byte's high nibble selects the form: 0 to 7 is one byte, 12 and 13 are two
            // bytes, and 14 is three bytes. A continuation byte (8 to 11) or 15 in the lead
            // position is rejected.
            switch (c >> 4) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                /* 0xxxxxxx*/
                chars[count++] = (char)c;
                break;
            case 12: case 13:
                /* 110x xxxx   10xx xxxx*/
                if ((c2 = in.read()) == -1)
                    throw new UTFDataFormatException();
                if ((c2 & 0xC0) != 0x80)
                    throw new UTFDataFormatException();
                // Example: 0xC0 0x80 decodes to (0 << 6) | 0, which is char 0, reversing
                // writeUTF's form for NUL.
                chars[count++] = (char)(((c & 0x1F) << 6) | (c2 & 0x3F));
                break;
            case 14:
                /* 1110 xxxx  10xx xxxx  10xx xxxx */
                c2 = in.read();
                c3 = in.read();
                if (c2 == -1 || c3 == -1)
                    throw new UTFDataFormatException();
                if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80)
                    throw new UTFDataFormatException();
                // Example: E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C, which is 0x20AC.
                chars[count++] = (char)(((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                break;
            default:
                /* 10xx xxxx,  1111 xxxx */
                throw new UTFDataFormatException();
            }
        }
        return chars;
    }

    /**
     * Returns the servlet error exception, falling back to the JSP page
     * exception and recording it as the servlet error exception.
     */
    public static Throwable getThrowable(ServletRequest request) {
        // The servlet error attribute takes priority. The JSP page exception is the fallback, and
        // it is copied under the servlet attribute so later calls on the same request find it
        // directly.
        Throwable error = (Throwable)request.getAttribute("javax.servlet.error.exception");
        if (error == null) {
            error = (Throwable)request.getAttribute("javax.servlet.jsp.jspException");
            if (error != null)
                request.setAttribute("javax.servlet.error.exception", error);
        }
        return error;
    }
}
