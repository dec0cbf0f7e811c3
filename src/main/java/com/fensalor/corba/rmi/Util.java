/*
 * Wraps an RMI-IIOP UtilDelegate and installs itself as the delegate of javax.rmi.CORBA.Util by
 * reflectively clearing the final modifier on that class's static field, so calls made through
 * javax.rmi.CORBA.Util reach this class. Most methods forward to the wrapped delegate. loadClass
 * intercepts stub and tie class names and generates their bytecode with StubGenerator into a
 * DynamicClassLoader that is found on, or added to, the thread's context loader chain. Static
 * helpers convert between implementation names and stub or tie names. readAny and writeAny swap
 * EJB object proxies with their marshalled form, and writeValueOpt/readValueOpt carry a
 * Java-serialized value as a length-prefixed octet array.
 */
package com.fensalor.corba.rmi;

import com.fensalor.corba.ORBFactory;
import com.fensalor.corba.rmi.generator.StubGenerator;
import com.fensalor.ejb.container.EJBObjectProxy;
import com.fensalor.ejb.container.MarshalledEJBObjectProxy;
import com.fensalor.util.DynamicClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class Util implements UtilDelegate {

    /**
     * Wrapped delegate that every forwarding method calls; it comes from ORBFactory, or else from
     * the value javax.rmi.CORBA.Util held before this instance replaced it.
     */
    private UtilDelegate utilDelegate;
    
    /**
     * When true, isLocal answers false for every stub without asking the wrapped delegate.
     */
    private boolean NoLocalInvocation;
    
    /**
     * Assigned inside getInstance's privileged block; if that block throws before assignment it
     * stays null, getInstance returns null, and the next call tries again.
     */
    private static Util singleton;

    /**
     * Directory for dumping generated stub and tie class files; null unless the corbaRmiStubDir
     * system property is set.
     */
    private static File corbaRmiStubDir;

    static {
        // Read once when the class initializes, so later changes to the property have no effect.
        String corbaRmiStubDirStr = System.getProperty("corbaRmiStubDir");
        if (corbaRmiStubDirStr != null)
            corbaRmiStubDir = new File(corbaRmiStubDirStr);
    }

    private Util(UtilDelegate utilDelegate, boolean noLocal) {
        this.utilDelegate = utilDelegate;
        this.NoLocalInvocation = noLocal;
    }

    /**
     * Synchronized so concurrent first calls create and install only one instance.
     */
    public static synchronized Util getInstance() {

        if (singleton != null)
            return singleton;

        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                try {
                    Class utilClass = Class.forName("javax.rmi.CORBA.Util");
                    // The static field through which javax.rmi.CORBA.Util reaches its delegate; it
                    // is final, so writing it needs the modifiers change below.
                    Field utilDelegateField = utilClass.getDeclaredField("utilDelegate");

                    utilDelegateField.setAccessible(true);

                    ORBFactory factory = ORBFactory.getInstance();
                    // A delegate supplied by the ORB factory takes precedence; otherwise the
                    // currently installed delegate is wrapped.
                    UtilDelegate delegate = factory.getUtilDelegate();
                    if (delegate == null)
                        delegate = (UtilDelegate) utilDelegateField.get(null);

                    boolean noLocal = false;
                    Field modifiersField = null;
                    try {
                        // Field's own private modifiers field, whose value is changed below to
                        // make the final static field writable.
                        modifiersField = Field.class.getDeclaredField("modifiers");
                    } catch (NoSuchFieldException e) {
                        // 回退:通过Class.getDeclaredFields0查找Field类中的modifiers字段
                        try {
                            Method getDeclaredFields0 = Class.class.getDeclaredMethod("getDeclaredFields0", new Class<?>[]{boolean.class});
                            boolean accessibleBeforeSet = getDeclaredFields0.isAccessible();
                            getDeclaredFields0.setAccessible(true);
                            // Lists Field's declared fields through Class's private
                            // getDeclaredFields0 with false, so the lookup does not go through
                            // getDeclaredField.
                            Field[] fields = (Field[])getDeclaredFields0.invoke(Field.class, false);
                            getDeclaredFields0.setAccessible(accessibleBeforeSet);

                            for (Field field : fields){
                                if ("modifiers".equals(field.getName())){
                                    modifiersField = field;
                                    break;
                                }
                            }
                            // Rethrowing the original NoSuchFieldException sends control to the
                            // outer catch, which prints it and leaves installation undone.
                            if (modifiersField == null) {
                                // 如果仍然没有找到Field类中的modifiers字段,则抛出原始的NoSuchFieldException.
                                throw e;
                            }
                        } catch (NoSuchMethodException ex) {
                            e.printStackTrace();
                            throw e;
                        } catch (java.lang.reflect.InvocationTargetException ex) {
                            e.printStackTrace();
                            throw e;
                        }
                    }

                    modifiersField.setAccessible(true);
                    // Set modifiers without final
                    modifiersField.setInt(utilDelegateField, utilDelegateField.getModifiers() & ~Modifier.FINAL);
                    // The instance is assigned before being installed, so getInstance returns it
                    // once javax.rmi.CORBA.Util routes here.
                    singleton =	new Util(delegate, noLocal);
                    utilDelegateField.set(null, singleton);
                    // Restore final
                    modifiersField.setInt(utilDelegateField, utilDelegateField.getModifiers() | Modifier.FINAL);

                } catch (Exception e) {

                    // Any reflection failure is printed and swallowed; getInstance then returns
                    // whatever singleton holds.
                    e.printStackTrace();
                }

                return null;
            }
        });	
        return singleton;	
    }

    /**
     * 要生成的Stub类名需要在类名的前面加上一个下划线。 比如接口定义为: hello.Bye,
     * stub类名为hello._Bye_Stub。
     * 如果生成的类名以java/javax等java核心包开头(即RMI-IIOP规范不允许的offending prefix),
     * 要在stub类名前加上固定前缀org.omg.stub.
     * java.io.InputStream ==> org.omg.stub.java.io._InputStream_Stub
     * 
     * @param implName class name
     * @return stub class name
     */
    public static String stubName(String implName) {
        // Example with a nested name: a.Outer$Inner splits at the first $, giving "a.Outer$" + "_"
        // + "Inner" + "_Stub" = a.Outer$_Inner_Stub.
        String stubName = getStubNameFor(implName);
        // The check runs on the full generated name, so any name under java or javax gets the
        // org.omg.stub. package prepended.
        if (hasOffendingPrefix(stubName)) {
            stubName = STUB_PACKAGE_PREFIX + stubName;
        }
        return stubName;
    }

    /**
     * A name with neither a dot nor a $ has an empty prefix, so Bye becomes _Bye_Stub.
     */
    public static String getStubNameFor(String name) {
        return prefix(name) + STUB_PREFIX + suffix(name) + STUB_SUFFIX;
    }

    /**
     * Util的tieName
     * 
     * @param implName class name
     * @return tie class name
     */
    public static String tieName(String implName) {
        // Example: javax.ejb.EJBHome gives javax.ejb._EJBHome_Tie, which then becomes
        // org.omg.stub.javax.ejb._EJBHome_Tie.
        String tieName = getTieNameFor(implName);
        if (hasOffendingPrefix(tieName)) {
            tieName = STUB_PACKAGE_PREFIX + tieName;
        }
        return tieName;
    }

    public static String getTieNameFor(String name) {
        return prefix(name) + STUB_PREFIX + suffix(name) + TIE_SUFFIX;
    }

    /**
     * Uses the suffix "Stub" with no underscore and skips the java/javax check: a.Foo becomes
     * a._FooStub.
     */
    public static String idlStubName(String name) {
        return prefix(name) + STUB_PREFIX + suffix(name) + IDL_STUB_SUFFIX;
    }

    /**
     * 将传入的各种name转为相应的实现类类名
     * 
     * @param stubName Stub类名，其实可接受任意形式的传入，如果不是Stub等类型返回null
     * @return 实现类类名
     */
    public static String implName(String stubName) {
        // Stripping the package first makes stubName and implName round-trip:
        // org.omg.stub.java.io._InputStream_Stub becomes java.io._InputStream_Stub and then
        // java.io.InputStream.
        if (stubName.startsWith(STUB_PACKAGE_PREFIX)) {
            stubName = stubName.substring(STUB_PACKAGE_PREFIX.length());
        }
        String pkg =  prefix(stubName);
        String name = suffix(stubName);
        // Names without the leading underscore, or with the IDL "Stub" suffix such as a._FooStub,
        // fall through to null, which loadClass treats as an ordinary class name.
        if (name.startsWith(STUB_PREFIX)) {
            if (name.endsWith(STUB_SUFFIX)) {
                // For a._Foo_Stub the name "_Foo_Stub" (length 9) is cut to substring(1, 4) =
                // "Foo", giving a.Foo.
                return pkg
                        + name.substring(STUB_PREFIX.length(), name.length() - STUB_SUFFIX.length());
            } else if (name.endsWith(TIE_SUFFIX)) {
                return pkg
                        + name.substring(STUB_PREFIX.length(), name.length()
                                - TIE_SUFFIX.length());
            }
        }
        return null;
    }

    /**
     * 检查包名是否以java/javax等java核心类开头的
     */
    public static boolean hasOffendingPrefix(String p) {
        // Exact and dotted matches only, so a name such as javafx.X is not treated as offending.
        return p.startsWith("java.") || p.equals("java") || p.startsWith("javax.") || p.equals("javax");
    }

    /**
     * 取类名中第一个$(若没有则取最后一个点)当作包名的分隔, 例如java.lang.String，或Hello$HelloImpl这样的字符串都同样处理
     * 
     * @param name class name
     * @return package prefix with ending dot
     */
    public static String prefix(String name) {
        // 完全限定名, 以"." 或 "$"分隔
        int index = name.indexOf('$');
        // The first $ wins over any dot, so p.A$B$C splits into prefix p.A$ and suffix B$C.
        if (index < 0) {
            index = name.lastIndexOf('.');
        }
        // With neither separator, index is -1 and the prefix is the empty string.
        return name.substring(0, index + 1);
    }

    /**
     * 取类名中第一个$(若没有则取最后一个点)当作包名的分隔
     * 
     * @param name class name
     * @return class name without package
     */
    public static String suffix(String name) {
        // 以"." 或 "$"分隔
        int index = name.indexOf('$');
        if (index < 0) {
            index = name.lastIndexOf('.');
        }
        return name.substring(index + 1);
    }

    public static final String STUB_PREFIX = "_";

    public static final String STUB_SUFFIX = "_Stub";

    public static final String IDL_STUB_SUFFIX = "Stub";

    public static final String TIE_SUFFIX = "_Tie";
    
    /**
     * Prepended by stubName and tieName to names under java or javax, and stripped again by
     * implName.
     */
    public static final String STUB_PACKAGE_PREFIX = "org.omg.stub.";

    /**
     * 根据当前的规则动态的取到stub/tie类。若尚未加载则动态生成。
     */
    @SuppressWarnings("unchecked")
    public Class loadClass(final String className, String codebase,
                           ClassLoader loader) throws ClassNotFoundException {
        // Non-null only for names shaped like _X_Stub or _X_Tie; that choice decides whether a
        // class is generated.
        final String implName = implName(className);
        // If not a stub/tie name
        if (implName == null) {
            // A primitive type, such as int,long,boolean,
            // should be loaded by primordial loader.
            Class primitiveClass = loadPrimitiveClass(className);
            if (primitiveClass != null) {
                return primitiveClass;
            }
            // Every other name goes to the wrapped delegate with the caller's codebase and loader.
            return utilDelegate.loadClass(className, codebase, loader);
        }

        // Reusing the DynamicClassLoader on the context chain lets a stub or tie generated earlier
        // on this thread be found at the next step.
        final DynamicClassLoader dcl = (DynamicClassLoader) AccessController
                .doPrivileged(new GetContextLoaderAction());
        try {
            // A failure here is expected for a class not yet generated and falls through to
            // generation.
            return dcl.loadClass(className);
        } catch (ClassNotFoundException e1) {
        }
        // Stub实现类非我们所加载
        final Class implClass = utilDelegate.loadClass(implName,
                                                       codebase, loader);
        // RemoteObject子类不生成stub/tie
        if (RemoteObject.class.isAssignableFrom(implClass)) {
            // No stub or tie is generated for RemoteObject subclasses, so the caller sees the
            // requested name as not found.
            throw new ClassNotFoundException(className);
        }
        Class clazz = (Class) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        byte[] b;
                        // The suffix picks the generator; any other name accepted by implName ends
                        // in _Tie and gets a tie.
                        if (className.endsWith(Util.STUB_SUFFIX)) {
                            b = StubGenerator.generateStub(implClass,
                                                           className);
                        } else {
                            b = StubGenerator.generateTie(implClass,
                                                          className);
                        }
                        // A null from the generator makes this block return null, which becomes
                        // the ClassNotFoundException thrown below.
                        if (b == null){
                            return null;
                        }

                        // The bytes are dumped before the class is defined, so they are on disk
                        // even if defining them fails.
                        if (Util.corbaRmiStubDir != null) {
                            Util.dumpClassFileForDebugging(className, b);
                        }

                        // The generated class is defined in the shared loader with the
                        // implementation class's protection domain.
                        return dcl.addClass(className, b, implClass.getProtectionDomain());
                    }
                });
        if (clazz == null) {
            throw new ClassNotFoundException(className
                                             + ": class generation failed");
        }
        return clazz;
    }

    /**
     * For debugging, dump the generated stub/tie class file.
     * @param className class name
     * @param bytes class data
     */
    private static void dumpClassFileForDebugging(String className, byte[] bytes) {
        FileOutputStream file = null;
        try {
            // For a._Foo_Stub on a system using / as separator, this gives a/_Foo_Stub.class under
            // the dump directory.
            String filename = className.replace('.', File.separatorChar) + ".class";
            File tmpfile = new File(Util.corbaRmiStubDir, filename);
            System.out.println("dumpClass: " + tmpfile);
            tmpfile.getParentFile().mkdirs();
            file = new FileOutputStream(tmpfile);
            file.write(bytes);
            file.close();
        } catch (IOException e) {
            // Dump errors are only printed; they never stop the class from being defined.
            e.printStackTrace();
        } finally {
            if (file != null)
                try { file.close(); } catch (IOException e1) {}
        }
    }

    /**
     * A primitive type, such as int,long,boolean, should be loaded by
     * primordial loader.
     * @param className
     * @return Class if a primitive type class,Otherwise return null.
     */
    private Class loadPrimitiveClass(String className) {
        // Names are compared exactly; anything other than these eight returns null and goes on to
        // the delegate.
        if ("int".equals(className)) {
            return Integer.TYPE;
        } else if ("short".equals(className)) {
            return Short.TYPE;
        } else if ("long".equals(className)) {
            return Long.TYPE;
        } else if ("byte".equals(className)) {
            return Byte.TYPE;
        } else if ("float".equals(className)) {
            return Float.TYPE;
        } else if ("double".equals(className)) {
            return Double.TYPE;
        } else if ("char".equals(className)) {
            return Character.TYPE;
        } else if ("boolean".equals(className)) {
            return Boolean.TYPE;
        }
        return null;
    }

    private static class GetContextLoaderAction implements PrivilegedAction {

        public Object run() {
            // Walks from the context loader up through its parents and reuses the first
            // DynamicClassLoader found.
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();

            ClassLoader cl = ccl;
            while (cl != null) {
                if (cl instanceof DynamicClassLoader) {
                    return cl;
                }
                cl = cl.getParent();
            }
            // Otherwise a new DynamicClassLoader wraps the context loader and becomes the thread's
            // context loader, so later lookups on this thread find it; a null context loader skips
            // the loop and is wrapped as is.
            DynamicClassLoader dcl = new DynamicClassLoader(ccl);
            Thread.currentThread().setContextClassLoader(dcl);
            return dcl;
        }
    }

    /**
     * Layout is a CORBA long byte count followed by that many octets of Java serialization; a
     * 120-byte stream is written as write_long(120) plus 120 octets, and readValueOpt reads the
     * same layout.
     */
    public static void writeValueOpt(OutputStream out, Serializable value) {
        try {
            ByteArrayOutputStream bos =	new ByteArrayOutputStream();
            ObjectOutputStream vos = new ObjectOutputStream(bos);
            vos.writeObject(value);
            byte[] octets = bos.toByteArray();
            out.write_long(octets.length);
            out.write_octet_array(octets, 0, octets.length);
        } catch (IOException ex) {
            // IOExceptions, including a value that cannot be serialized, are reported to the ORB
            // as MARSHAL with the exception text.
            throw new MARSHAL(ex.toString());
        }
    }

    public static Serializable readValueOpt(org.omg.CORBA.portable.InputStream in) {
        ByteArrayInputStream bis = null;
        ValueInputStream vis = null;
        try {
            int len = in.read_long();
            byte[] octets = new byte[len];
            in.read_octet_array(octets, 0, len);
            bis = new ByteArrayInputStream(octets);
            // The input stream's ORB is passed so any stubs inside the value are connected as they
            // are read.
            vis = new ValueInputStream(bis, in.orb());
            return (Serializable) vis.readObject();
        } catch (IOException ex) {
            throw new MARSHAL(ex.toString());
        } catch (ClassNotFoundException ex) {
            throw new MARSHAL(ex.toString());
        } finally {
            // Both streams are closed in the finally block on success and on failure.
            if (bis != null)
                try { bis.close(); } catch (IOException e1) {}
            if (vis != null)
                try { vis.close(); } catch (IOException e1) {}
        }
    }

    /**
     * ObjectInputStream that retries class lookup through RMI-IIOP loading and connects any stubs
     * it reads.
     */
    private static class ValueInputStream extends ObjectInputStream {

        private ORB orb;

        public ValueInputStream(java.io.InputStream in, ORB orb)
            throws IOException {
            super(in);
            this.orb = orb;
            AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        // Without this call resolveObject is never invoked; it runs privileged
                        // because enabling it may need a permission check.
                        enableResolveObject(true);
                        return null;
                    }
                });
        }

        protected Class resolveClass(ObjectStreamClass classDesc) throws IOException, ClassNotFoundException {
            try {
                return super.resolveClass(classDesc);
            } catch (ClassNotFoundException e) {
                // The fallback goes through javax.rmi.CORBA.Util, which reaches this class's
                // loadClass once getInstance has installed it, so a missing stub or tie can be
                // generated; codebase and loader are passed as null.
                return javax.rmi.CORBA.Util.loadClass(classDesc.getName(), null, null);
            }
        }

        protected Object resolveObject(Object obj) throws IOException {
            // The stub is connected to the ORB of the stream that carried it.
            if (obj instanceof Stub)
                ((Stub) obj).connect(orb);
            return obj;
        }
    }

    /**
     * Forwards the remaining operations to the wrapped delegate without change.
     */
    public void unexportObject(Remote target) throws NoSuchObjectException {
        utilDelegate.unexportObject(target);
    }

    public boolean isLocal(javax.rmi.CORBA.Stub stub) throws RemoteException {
        // Returning false before asking the delegate makes every call go through the ORB.
        if (NoLocalInvocation) {
            return false;
        }
        return utilDelegate.isLocal(stub);
    }

    public ValueHandler createValueHandler() {
        return utilDelegate.createValueHandler();
    }

    public Object readAny(org.omg.CORBA.portable.InputStream in) {
        // A MarshalledEJBObjectProxy read by the delegate is replaced by its live proxy, reversing
        // the conversion done in writeAny.
        Object obj = utilDelegate.readAny(in);
        if (obj instanceof MarshalledEJBObjectProxy) {
            obj = ((MarshalledEJBObjectProxy) obj).getProxy();
        }
        return obj;
    }

    public void writeAny(org.omg.CORBA.portable.OutputStream out, Object obj) {
        // An EJB proxy is swapped for its marshalled form before the delegate writes it.
        if (obj instanceof EJBObjectProxy) {
            obj =  ((EJBObjectProxy) obj)._marshal();
        }
        utilDelegate.writeAny(out, obj);
    }

    public void writeAbstractObject(org.omg.CORBA.portable.OutputStream out, Object obj) {
        utilDelegate.writeAbstractObject(out, obj);
    }

    public void writeRemoteObject(org.omg.CORBA.portable.OutputStream out, Object obj) {
        utilDelegate.writeRemoteObject(out, obj);
    }

    public String getCodebase(Class clz) {
        return utilDelegate.getCodebase(clz);
    }

    public void registerTarget(javax.rmi.CORBA.Tie tie, Remote target) {
        utilDelegate.registerTarget(tie, target);
    }

    public RemoteException wrapException(Throwable obj) {
        return utilDelegate.wrapException(obj);
    }

    public javax.rmi.CORBA.Tie getTie(Remote target) {
        return utilDelegate.getTie(target);
    }

    public RemoteException mapSystemException(SystemException ex) {
        return utilDelegate.mapSystemException(ex);
    }

    /**
     * Copies are made entirely by the delegate; unlike readAny and writeAny, EJB proxies are not
     * converted here.
     */
    public Object copyObject(Object obj, org.omg.CORBA.ORB orb)
        throws RemoteException {
        return utilDelegate.copyObject(obj, orb);
    }

    public Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb)
        throws RemoteException {
        return utilDelegate.copyObjects(obj, orb);
    }
}
