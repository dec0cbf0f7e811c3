/*
 * Resolves a fixed set of Class objects and reflective Method and Constructor handles once, when
 * the class is initialized, and exposes them as package-private static finals. The handles cover
 * JDK types, javax.ejb types and the container, persistence and portable classes. The Class fields
 * come first because the static block builds its parameter-type arrays from them, and Java runs
 * static initializers in textual order. A lookup that fails stops class initialization, so a
 * signature that no longer matches is detected the first time any constant here is read.
 */
package com.fensalor.ejb.generator;

import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.EJBHomeImpl;
import com.fensalor.ejb.container.EJBLocalHomeImpl;
import com.fensalor.ejb.container.EJBLocalObjectImpl;
import com.fensalor.ejb.container.EJBLocalObjectProxy;
import com.fensalor.ejb.container.EJBObjectAdapterImpl;
import com.fensalor.ejb.container.EJBObjectImpl;
import com.fensalor.ejb.container.EJBObjectProxy;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.ejb.persistence.PersistenceManager;
import com.fensalor.ejb.portable.ObjectCollection;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

final class GeneratorConstants {

    /**
     * Each class literal is named after its fully qualified name with dots replaced by
     * underscores. They are kept as raw Class so they can go straight into the Class[] parameter
     * lists below.
     */
    static final Class java_lang_Object = Object.class;
    static final Class java_lang_Class = Class.class;
    static final Class java_lang_String = String.class;
    static final Class java_lang_StringBuffer = StringBuffer.class;
    static final Class java_lang_Throwable = Throwable.class;
    static final Class java_lang_IllegalStateException = IllegalStateException.class;
    static final Class java_lang_reflect_Method = Method.class;
    static final Class java_util_Collection = Collection.class;
    static final Class java_util_Iterator = Iterator.class;
    static final Class java_util_Enumeration = Enumeration.class;
    static final Class java_util_Arrays = Arrays.class;
    static final Class java_io_Serializable = Serializable.class;

    /**
     * javax.ejb interfaces, named the same way as the JDK entries above.
     */
    static final Class javax_ejb_EJBContext = EJBContext.class;
    static final Class javax_ejb_EntityContext = EntityContext.class;
    static final Class javax_ejb_EntityBean = EntityBean.class;
    static final Class javax_ejb_EJBObject = EJBObject.class;
    static final Class javax_ejb_EJBLocalObject = EJBLocalObject.class;

    /**
     * Exception types: RemoteException and NoSuchObjectException come from java.rmi, the rest from
     * javax.ejb.
     */
    static final Class javax_ejb_EJBException = EJBException.class;
    static final Class javax_ejb_RemoveException = RemoveException.class;
    static final Class java_rmi_RemoteException = RemoteException.class;
    static final Class javax_ejb_NoSuchObjectLocalException = NoSuchObjectLocalException.class;
    static final Class java_rmi_NoSuchObjectException = NoSuchObjectException.class;
    static final Class javax_ejb_FinderException = FinderException.class;

    /**
     * Container types are named by subpackage and simple name only, dropping the shared
     * com.fensalor.ejb prefix.
     */
    static final Class container_Container = Container.class;
    static final Class container_Component = Component.class;
    static final Class container_Context = Context.class;
    static final Class container_EntityContainer = EntityContainer.class;
    static final Class container_MethodDesc = MethodDesc.class;
    static final Class container_EJBObjectAdapterImpl = EJBObjectAdapterImpl.class;
    static final Class container_EJBObjectProxy = EJBObjectProxy.class;
    static final Class container_EJBObjectImpl = EJBObjectImpl.class;
    static final Class container_EJBLocalObjectProxy = EJBLocalObjectProxy.class;
    static final Class container_EJBLocalObjectImpl = EJBLocalObjectImpl.class;
    static final Class container_EJBHomeImpl = EJBHomeImpl.class;
    static final Class container_EJBLocalHomeImpl = EJBLocalHomeImpl.class;

    static final Class persistence_CMPState = CMPState.class;
    static final Class persistence_PersistenceManager = PersistenceManager.class;
    static final Class portable_ObjectCollection = ObjectCollection.class;

    /**
     * Shared zero-length parameter-type array; an empty array has no slots to change, so one
     * instance can serve every caller.
     */
    static final Class[] NO_ARGS = new Class[0];

    /**
     * Method handles are named _Owner__method, with the declaring type's simple name and the
     * method name joined by a double underscore. They are blank finals, so the static block must
     * assign each exactly once.
     */
    static final Method _Class__getMethod;
    static final Method _Float__floatToIntBits;
    static final Method _Double__doubleToLongBits;
    static final Method _StringBuffer__toString;
    static final Method _Enumeration__hasMoreElements;
    static final Method _Enumeration__nextElement;
    static final Method _Collection__iterator;
    static final Method _Iterator__hasNext;
    static final Method _Iterator__next;

    /**
     * Class.getMethod finds only public methods, so each of these container hooks must stay public
     * for the lookup to succeed.
     */
    static final Method _Container__createComponent;
    static final Method _Component__getEJBObject;
    static final Method _Component__getEJBLocalObject;
    static final Method _Component__invokeCreate;
    static final Method _Component__invoke;
    static final Method _Component__preCreate;
    static final Method _Component__postCreate;
    static final Method _Component__preInvoke;
    static final Method _Component__postInvoke;
    static final Method _Context__getEJB;

    /**
     * The only constructor handle here, for the public MethodDesc(Method, Method, int).
     */
    static final Constructor _MethodDesc__init;
    static final Method _MethodDesc__getMethod;
    static final Method _EntityContainer__preInvoke;
    static final Method _EntityContainer__postInvoke;
    static final Method _EntityContainer__findComponent;
    static final Method _EntityContainer__getComponent;
    static final Method _EntityContainer__getPersistenceManager;
    /**
     * The CMP accessors take a CMPState, while the CMR accessors take the EntityBean itself.
     */
    static final Method _PersistenceManager__getCmpField;
    static final Method _PersistenceManager__setPrimaryKeyField;
    static final Method _PersistenceManager__setCmpField;
    static final Method _PersistenceManager__getCmrField;
    static final Method _PersistenceManager__setCmrField;
    static final Method _PersistenceManager__ejbSelect;
    static final Method _PersistenceManager__ejbQuery;
    static final Method _PersistenceManager__ejbFind;
    static final Method _PersistenceManager__ejbFindCollection;
    static final Method _ObjectCollection__addElement;

    static {
        // getMethod matches the exact parameter types given, so changing any of these signatures
        // in the looked-up classes, even by widening a parameter, makes its lookup throw here.
        try {
            // Handle on Class.getMethod(String, Class[]) itself; Class[] is the array form of its
            // varargs parameter.
            _Class__getMethod = java_lang_Class.getMethod(
                    "getMethod", new Class[] { java_lang_String, Class[].class });
            // floatToIntBits and doubleToLongBits are static; getMethod returns static methods
            // too.
            _Float__floatToIntBits = Float.class.getMethod(
                    "floatToIntBits", new Class[] { float.class });
            _Double__doubleToLongBits = Double.class.getMethod(
                    "doubleToLongBits", new Class[] { double.class });
            // A call with only a name passes an empty array to getMethod's varargs parameter,
            // which matches a no-argument method.
            _StringBuffer__toString = java_lang_StringBuffer.getMethod("toString");
            _Enumeration__hasMoreElements = java_util_Enumeration.getMethod("hasMoreElements");
            _Enumeration__nextElement = java_util_Enumeration.getMethod("nextElement");
            _Collection__iterator = java_util_Collection.getMethod("iterator");
            _Iterator__hasNext = java_util_Iterator.getMethod("hasNext");
            _Iterator__next = java_util_Iterator.getMethod("next");

            // getMethod also searches superclasses and superinterfaces, so these methods may be
            // inherited rather than declared on the named type.
            _Container__createComponent = container_Container.getMethod("createComponent");
            _Component__getEJBObject = container_Component.getMethod("getEJBObject");
            _Component__getEJBLocalObject = container_Component.getMethod("getEJBLocalObject");
            // invokeCreate and invoke share the parameter list (MethodDesc, Object[]). preCreate
            // and preInvoke take a MethodDesc, postCreate takes an Object and postInvoke takes a
            // Throwable.
            _Component__invokeCreate = container_Component.getMethod("invokeCreate",
                    new Class[] { container_MethodDesc, Object[].class });
            _Component__invoke = container_Component.getMethod("invoke",
                    new Class[] { container_MethodDesc, Object[].class });
            _Component__preCreate = container_Component.getMethod(
                    "preCreate", new Class[] { container_MethodDesc });
            _Component__postCreate = container_Component.getMethod(
                    "postCreate", new Class[] { java_lang_Object });
            _Component__preInvoke = container_Component.getMethod(
                    "preInvoke", new Class[] { container_MethodDesc });
            _Component__postInvoke = container_Component.getMethod(
                    "postInvoke", new Class[] { java_lang_Throwable });
            _Context__getEJB = container_Context.getMethod("getEJB");

            _MethodDesc__init = container_MethodDesc.getConstructor(
                    new Class[] { java_lang_reflect_Method, java_lang_reflect_Method, int.class });
            _MethodDesc__getMethod = container_MethodDesc.getMethod("getMethod");
            // EntityContainer's preInvoke and postInvoke have the same parameter types as
            // Component's, but each declaring type gets its own handle.
            _EntityContainer__preInvoke = container_EntityContainer.getMethod(
                    "preInvoke", new Class[] { container_MethodDesc });
            _EntityContainer__postInvoke = container_EntityContainer.getMethod(
                    "postInvoke", new Class[] { java_lang_Throwable });
            _EntityContainer__findComponent = container_EntityContainer.getMethod(
                    "findComponent", new Class[] { java_lang_Object });
            _EntityContainer__getComponent = container_EntityContainer.getMethod(
                    "getComponent", new Class[] { java_lang_Object });
            _EntityContainer__getPersistenceManager = container_EntityContainer.getMethod(
                    "getPersistenceManager");
            _PersistenceManager__getCmpField = persistence_PersistenceManager.getMethod(
                    "getCmpField", new Class[] { persistence_CMPState, java_lang_String });
            _PersistenceManager__setPrimaryKeyField = persistence_PersistenceManager.getMethod(
                    "setPrimaryKeyField", new Class[] { persistence_CMPState, java_lang_String });
            _PersistenceManager__setCmpField = persistence_PersistenceManager.getMethod(
                    "setCmpField", new Class[] { persistence_CMPState, java_lang_String });
            // setCmrField takes an extra Object after the EntityBean and String that getCmrField
            // takes.
            _PersistenceManager__getCmrField = persistence_PersistenceManager.getMethod(
                    "getCmrField", new Class[] { javax_ejb_EntityBean, java_lang_String });
            _PersistenceManager__setCmrField = persistence_PersistenceManager.getMethod(
                    "setCmrField", new Class[] { javax_ejb_EntityBean, java_lang_String, java_lang_Object });
            // ejbSelect, ejbFind and ejbFindCollection take a Method and its argument array, while
            // ejbQuery takes a String, a boolean, a Class[] and an Object[].
            _PersistenceManager__ejbSelect = persistence_PersistenceManager.getMethod(
                    "ejbSelect", new Class[] { java_lang_reflect_Method, Object[].class });
            _PersistenceManager__ejbQuery = persistence_PersistenceManager.getMethod(
                    "ejbQuery", new Class[] { java_lang_String, boolean.class, Class[].class, Object[].class });
            _PersistenceManager__ejbFind = persistence_PersistenceManager.getMethod(
                    "ejbFind", new Class[] { java_lang_reflect_Method, Object[].class });
            _PersistenceManager__ejbFindCollection = persistence_PersistenceManager.getMethod(
                    "ejbFindCollection", new Class[] { java_lang_reflect_Method, Object[].class });
            _ObjectCollection__addElement = portable_ObjectCollection.getMethod(
                    "addElement", new Class[] { java_lang_Object });
        } catch (NoSuchMethodException ex) {
            // A static initializer cannot throw a checked exception, and ending the catch with a
            // throw keeps every blank final definitely assigned. NoSuchMethodError is an Error, so
            // the JVM propagates it unwrapped rather than as ExceptionInInitializerError. Later
            // uses of the class then fail with NoClassDefFoundError, and the original message is
            // kept.
            throw new NoSuchMethodError(ex.getMessage());
        }
    }
}
