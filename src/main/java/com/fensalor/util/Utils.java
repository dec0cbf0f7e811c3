package com.fensalor.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import sun.misc.Unsafe;

/**
 * Static helpers shared by the whole server: collection factories, array growth, null-safe
 * annotation access, class lookup and small string/number utilities.
 */
public final class Utils {

    private Utils() {
    }

    // ---- collections ----

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    public static <T> List<T> newList(int initialCapacity) {
        return new ArrayList<T>(initialCapacity);
    }

    public static <T> LinkedList<T> newLinkedList() {
        return new LinkedList<T>();
    }

    public static <T> List<T> newCopyOnWriteList() {
        return new CopyOnWriteArrayList<T>();
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> ConcurrentMap<K, V> concurrentMap() {
        return new ConcurrentHashMap<K, V>();
    }

    /** Raw, so that callers can cast it to the map type they need. */
    public static Map synchronizedMap() {
        return Collections.synchronizedMap(new HashMap());
    }

    public static <K, V> SortedMap<K, V> newSortedMap() {
        return new TreeMap<K, V>();
    }

    public static <T> Set<T> newSet() {
        return new HashSet<T>();
    }

    public static <T> SortedSet<T> newSortedSet() {
        return new TreeSet<T>();
    }

    public static <T> BlockingQueue<T> newBlockingQueue(int capacity) {
        return new LinkedBlockingQueue<T>(capacity);
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> Set<T> emptySet() {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

    /** Free lists handed back by returnList, reused by createList. */
    private static final Pool<List> listPool = new Pool<List>(256);

    /**
     * Returns an empty list that tolerates concurrent add/remove (synchronized), taken from a pool
     * of lists given back through returnList when one is free.
     */
    public static <T> List<T> createList() {
        List<T> list = listPool.get();
        return list != null ? list : Collections.synchronizedList(new ArrayList<T>());
    }

    /**
     * Gives a list obtained from createList back to the pool; it is cleared and must not be used
     * by the caller afterwards.
     */
    public static void returnList(List<?> list) {
        list.clear();
        listPool.put(list);
    }

    // ---- arrays ----

    /**
     * Returns a new array with item appended; the component type of list is kept. Callers leave
     * type out: the compiler passes an empty array of the call's T, which a null list takes.
     */
    public static <T> T[] addToList(T[] list, T item, T... type) {
        if (list == null) {
            T[] result = Arrays.copyOf(type, 1);
            result[0] = item;
            return result;
        }
        T[] result = Arrays.copyOf(list, list.length + 1);
        result[list.length] = item;
        return result;
    }

    /**
     * Returns a new array with item in front of the elements of list.
     */
    public static <T> T[] prependToList(T[] list, T item, T... type) {
        if (list == null)
            return addToList(null, item, type);
        T[] result = (T[]) Array.newInstance(list.getClass().getComponentType(), list.length + 1);
        result[0] = item;
        System.arraycopy(list, 0, result, 1, list.length);
        return result;
    }

    public static <T> T[] preAddToList(T[] list, T item, T... type) {
        return prependToList(list, item, type);
    }

    /**
     * Returns a new array without the element at index.
     */
    public static <T> T[] removeFromList(T[] list, int index) {
        T[] result = (T[]) Array.newInstance(list.getClass().getComponentType(), list.length - 1);
        System.arraycopy(list, 0, result, 0, index);
        System.arraycopy(list, index + 1, result, index, list.length - index - 1);
        return result;
    }

    // ---- reflection ----

    /** Whether the platform has annotations (Java 5 and later). */
    public static final boolean isAnnotationSupported =
        classAvailable("java.lang.reflect.AnnotatedElement");

    /**
     * Null-safe: an annotation type that could not be loaded (null) gives null.
     */
    public static <A extends Annotation> A getAnnotation(AnnotatedElement element, Class<A> type) {
        if (element == null || type == null)
            return null;
        return element.getAnnotation(type);
    }

    public static boolean isAnnotationPresent(AnnotatedElement element,
                                              Class<? extends Annotation> type) {
        if (element == null || type == null)
            return false;
        return element.isAnnotationPresent(type);
    }

    private static final Map<Class<?>, Class<?>> wrappers = new HashMap<Class<?>, Class<?>>();
    private static final Map<String, Class<?>> primitives = new HashMap<String, Class<?>>();
    static {
        Class<?>[][] pairs = {
            {boolean.class, Boolean.class}, {byte.class, Byte.class}, {char.class, Character.class},
            {short.class, Short.class}, {int.class, Integer.class}, {long.class, Long.class},
            {float.class, Float.class}, {double.class, Double.class}, {void.class, Void.class}
        };
        for (Class<?>[] p : pairs) {
            wrappers.put(p[0], p[1]);
            primitives.put(p[0].getName(), p[0]);
        }
    }

    /**
     * Returns the wrapper class of a primitive type, or the type itself otherwise.
     */
    public static Class<?> getWrapperClass(Class<?> type) {
        Class<?> w = wrappers.get(type);
        return w != null ? w : type;
    }

    public static Class<?> findClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return findClass(name, loader != null ? loader : Utils.class.getClassLoader());
    }

    /**
     * Loads a class by source name: primitive names ("int", "void") and array forms
     * ("java.lang.String[]", "int[][]") are accepted as well.
     */
    public static Class<?> findClass(String name, ClassLoader loader) throws ClassNotFoundException {
        name = name.trim();
        int dims = 0;
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2).trim();
            dims++;
        }
        Class<?> c = primitives.get(name);
        if (c == null)
            c = Class.forName(name, false, loader);
        if (dims > 0)
            c = Array.newInstance(c, new int[dims]).getClass();
        return c;
    }

    public static boolean classAvailable(String name) {
        try {
            Class.forName(name, false, Utils.class.getClassLoader());
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public static Unsafe getUnsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (Throwable ex) {
            return null;
        }
    }

    // ---- strings and numbers ----

    public static String capitalize(String name) {
        if (name == null || name.length() == 0)
            return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * JavaBeans rule: the first letter is lowered unless the first two letters are both upper
     * case ("URL" stays "URL", "Name" becomes "name").
     */
    public static String decapitalize(String name) {
        if (name == null || name.length() == 0)
            return name;
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1))
                && Character.isUpperCase(name.charAt(0)))
            return name;
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Decodes %XX escapes (UTF-8) of a URL or URI path; '+' is kept.
     */
    public static String urlDecode(String s) {
        return ParseUtil.decode(s);
    }

    /** Used by generated JSP code: null becomes "". */
    public static String valueOf(Object o) {
        return o == null ? "" : o.toString();
    }

    public static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Returns the body of a raw HTTP reply: the bytes after the blank line that ends the header,
     * cut to Content-Length when the header gives one. A reply without a complete header gives an
     * empty array.
     */
    public static byte[] analyseAgentResponse(byte[] response) {
        int end = -1;
        for (int i = 0; i + 3 < response.length; i++) {
            if (response[i] == '\r' && response[i + 1] == '\n'
                    && response[i + 2] == '\r' && response[i + 3] == '\n') {
                end = i;
                break;
            }
        }
        if (end < 0)
            return new byte[0];
        int start = end + 4;
        int length = response.length - start;
        String header = new String(response, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1);
        for (String line : header.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    length = Math.min(length, Integer.parseInt(line.substring(colon + 1).trim()));
                } catch (NumberFormatException ex) {
                    // keep the rest of the reply
                }
            }
        }
        return Arrays.copyOfRange(response, start, start + Math.max(length, 0));
    }
}
