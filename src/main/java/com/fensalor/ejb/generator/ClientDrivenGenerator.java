/*
 * Builds bytecode, for server generation only, for the classes between clients and a bean:
 * business-interface proxies, the no-interface view, and EJB 2.x home and component object
 * classes. For CMP entities it also builds the state subclass and a compound key subclass. Each
 * init* call prepares methodTable, methodFieldNames and methodTableDeclaringClass for one view,
 * and the gen* call after it reads them, so each pair must run in that order. Each object class
 * gets a static initializer that builds its MethodDesc objects from reflected Methods. A generated
 * method fetches its MethodDesc, packs its arguments into an Object[], calls the component and
 * converts the returned Object to the declared type.
 */
package com.fensalor.ejb.generator;

import static com.fensalor.ejb.generator.GeneratorConstants.*;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBObjectAdapter;
import com.fensalor.ejb.container.EjbAsyncInvManager;
import com.fensalor.ejb.container.EjbAsyncTask;
import com.fensalor.ejb.container.EjbFutureTask;
import com.fensalor.ejb.container.EjbRemoteFutureTask;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.util.Utils;
import com.fensalor.util.asm.AsmType;
import com.fensalor.util.asm.ClassAssembly;
import com.fensalor.util.asm.Label;
import com.fensalor.util.asm.MethodAssembly;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.Consumer;

/**
 * Generates the classes through which clients reach a session, entity or managed bean, under the
 * names EJBModel gives them:
 * <ul>
 * <li>business views: a local proxy (extends EJBLocalObjectProxy), a remote implementation of
 *     the generated remote adapter (extends EJBObjectAdapterImpl) and the no-interface view
 *     (extends the bean class; also used for the web service view);
 * <li>EJB 2.x views: the home and component object classes, remote and local.
 * </ul>
 * Each view's object class holds the view's MethodDesc table in the public static field
 * "__method_table" plus one field per entry, built in its static initializer. A business method
 * calls Component.invoke (or invokeCreate) with its MethodDesc; an asynchronous one is handed to
 * EjbAsyncInvManager. Entity homes call the bean's ejbCreate/ejbPostCreate, finder and home
 * methods themselves between the component's or container's pre- and postInvoke.
 */
final class ClientDrivenGenerator extends EJBValidator {

    /**
     * Class file access flag values, combined with | for fields such as the public static final
     * method table.
     */
    private static final int ACC_PUBLIC = 0x0001;
    private static final int ACC_PRIVATE = 0x0002;
    private static final int ACC_STATIC = 0x0008;
    private static final int ACC_FINAL = 0x0010;

    /**
     * The generated classes expose the whole MethodDesc array under this name, next to one field
     * per entry.
     */
    private static final String TABLE = "__method_table";
    private static final String LOCALBEAN_SUFFIX = Container.LOCALBEAN_GEN_MEMBER_SUFFIX;

    /**
     * The container methods called from generated code are resolved once, at class load. A
     * signature mismatch then fails at once with NoSuchMethodError instead of producing broken
     * bytecode.
     */
    private static final Method GET_DECLARED_METHOD =
        method(Class.class, "getDeclaredMethod", String.class, Class[].class);
    private static final Method CREATE_LOCAL_FUTURE =
        method(EjbAsyncInvManager.class, "createLocalFuture", EjbAsyncTask.class);
    private static final Method CREATE_REMOTE_FUTURE =
        method(EjbAsyncInvManager.class, "createRemoteFuture", EjbAsyncTask.class);
    private static final Method SUBMIT = method(EjbAsyncInvManager.class, "submit",
        EjbFutureTask.class, container_Component, container_MethodDesc, Object[].class);
    private static final Method SUBMIT_REMOTE = method(EjbAsyncInvManager.class, "submitRemote",
        EjbRemoteFutureTask.class, container_Component, container_MethodDesc, Object[].class);
    private static final Method SET_TARGET =
        method(EjbRemoteFutureTask.class, "setTarget", EJBObjectAdapter.class);
    private static final Method GET_BUSINESS_OBJECT = method(container_Component, "getBusinessObject");

    ClientDrivenGenerator(Environment env, EJBModel model) {
        super(env, model);
    }

    /**
     * Only methods declared by c itself are found, not inherited ones. The checked
     * NoSuchMethodException becomes an Error, so callers need no handling.
     */
    private static Method method(Class<?> c, String name, Class<?>... params) {
        try {
            return c.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException ex) {
            throw new NoSuchMethodError(ex.getMessage());
        }
    }

    /**
     * The class's own no-argument constructor, used to instantiate helper objects from generated
     * code.
     */
    private static Constructor<?> ctor(Class<?> c) {
        try {
            return c.getDeclaredConstructor();
        } catch (NoSuchMethodException ex) {
            throw new NoSuchMethodError(ex.getMessage());
        }
    }

    @Override
    void generate(int mode) {
        // The generated classes are server-side; clients use the ORB's stubs and the proxies that
        // EJBModel generates.
        if ((mode & Environment.SERVER) == 0)
            return;
        // CMP 2.x entity beans also need the subclass holding their persistent state.
        if (isCMP20)
            CMPStateGenerator.generate(env, schema);
        // The compound key gets a trivial public subclass of the primary key class that has only a
        // no-argument constructor.
        if (isCMP && schema.pkey.isCompound) {   // the key class AbstractSchema loads for a compound key
            String name = ((com.fensalor.deploy.runtime.EntityBeanModel) model).getPrimaryKeyImpl();
            ClassAssembly cw = new ClassAssembly(ACC_PUBLIC, name, primKeyClass, new Class<?>[0]);
            cw.newMethod(ACC_PUBLIC, "<init>", "()V", null)
              .THIS().INVOKESPECIAL(primKeyClass.getName(), "<init>", "()V").RETURN().end();
            addClass(name, cw);
        }
        // Each business view gets its own init call, which replaces the table state before the
        // matching genBusinessObject reads it.
        if (model.isSession()) {
            if (model.getBusinessRemote() != null) {
                initRemoteBusiness();
                genBusinessObject(false);
            }
            if (model.getBusinessLocal() != null) {
                initLocalBusiness();
                genBusinessObject(true);
            }
        }
        // Managed beans use the same no-interface view as local beans.
        if (model.isLocalBean() || isManagedBean) {
            initLocalBean();
            genLocalBean();
        }
        // The web service view reuses the no-interface generator with the table initWebServiceBean
        // prepares.
        if (model.isWebServiceEJB()) {
            initWebServiceBean();
            genLocalBean();
        }
        if (model.getHome() != null) {
            initRemote();
            // When the init call leaves no table, the view gets no component or home class.
            if (methodTable != null) {
                // The component object is generated first and holds the method table. genHome
                // emits no table and reads the home entries' MethodDesc fields from that class.
                genComponentObject();
                genHome(model.getRemoteHomeImpl());
            }
        }
        if (model.getLocalHome() != null) {
            initLocal();
            if (methodTable != null) {
                genComponentObject();
                genHome(model.getLocalHomeImpl());
            }
        }
    }

    /**
     * Hands the finished bytecode to the environment, associated with the bean class.
     */
    private void addClass(String name, ClassAssembly cw) {
        env.addClass(name, cw.end(), ejbClass, false);
    }

    /** A public class with a public constructor calling the superclass' no-argument one. */
    private static ClassAssembly newClass(String name, Class<?> base, Class<?>[] interfaces) {
        // The constructor calls base's no-argument constructor, so every base class used here must
        // have one.
        ClassAssembly cw = new ClassAssembly(ACC_PUBLIC, name, base, interfaces);
        cw.newMethod(ACC_PUBLIC, "<init>", "()V", null)
          .THIS().INVOKESPECIAL(base.getName(), "<init>", "()V").RETURN().end();
        return cw;
    }

    /** The method table fields and the static initializer that fills them. */
    private void emitMethodTable(ClassAssembly cw) {
        // owner is the class being built in every caller, because each gen* method names its class
        // methodTableDeclaringClass.
        String owner = methodTableDeclaringClass;
        cw.addField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, TABLE, MethodDesc[].class, null);
        for (String f : methodFieldNames)
            cw.addField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, f, container_MethodDesc, null);
        // The static initializer first creates the array sized to the table, then fills it entry
        // by entry.
        MethodAssembly mw = cw.newMethod(ACC_STATIC, "<clinit>", "()V", null);
        mw.PUSH(methodTable.length).ANEWARRAY(container_MethodDesc)
          .PUTSTATIC(owner, TABLE, MethodDesc[].class);
        for (int i = 0; i < methodTable.length; i++) {
            MethodDesc md = methodTable[i];
            mw.NEW(container_MethodDesc).DUP();
            loadMethod(mw, md.getMethod());
            // An entry without a bean method passes null as the MethodDesc's second argument.
            if (md.getEjbMethod() == null)
                mw.ACONST_NULL();
            else
                loadMethod(mw, md.getEjbMethod());
            // Builds new MethodDesc(method, ejbMethod, type) and stores it in its own field. The
            // same object then goes into the array at its index, so entry 2 is both
            // methodFieldNames[2] and __method_table[2].
            mw.PUSH(md.getType()).INVOKE(_MethodDesc__init)
              .PUTSTATIC(owner, methodFieldNames[i], container_MethodDesc)
              .GETSTATIC(owner, TABLE, MethodDesc[].class).PUSH(i)
              .GETSTATIC(owner, methodFieldNames[i], container_MethodDesc).AASTORE();
        }
        mw.RETURN().end();
    }

    /** Pushes the Method object, looked up in its declaring class. */
    private static void loadMethod(MethodAssembly mw, Method m) {
        // The emitted code calls getDeclaredMethod on the declaring class with a Class[] filled
        // slot by slot. A method with no parameters gets an empty array.
        Class<?>[] params = m.getParameterTypes();
        mw.LDC(m.getDeclaringClass()).LDC(m.getName()).PUSH(params.length).ANEWARRAY(java_lang_Class);
        for (int j = 0; j < params.length; j++)
            mw.DUP().PUSH(j).LDC(params[j]).AASTORE();
        mw.INVOKE(GET_DECLARED_METHOD);
    }

    private void loadMethodDesc(MethodAssembly mw, int i) {
        // Business methods read their MethodDesc from the per-entry field rather than indexing the
        // array.
        mw.GETSTATIC(methodTableDeclaringClass, methodFieldNames[i], container_MethodDesc);
    }

    /** The first local slot after the arguments of an instance method. */
    private static int firstFreeSlot(Class<?>[] params) {
        // Slot 0 holds this, and long and double take two slots each. For (int, long, String) the
        // first free slot is 1+1+2+1 = 5.
        int slot = 1;
        for (Class<?> p : params)
            slot += AsmType.getSize(p);
        return slot;
    }

    /** Pushes the method's arguments one by one. */
    private static void loadArgs(MethodAssembly mw, Class<?>[] params) {
        // Slots advance by type size, just as in firstFreeSlot.
        int slot = 1;
        for (Class<?> p : params) {
            mw.XLOAD(slot, p);
            slot += AsmType.getSize(p);
        }
    }

    /** Pushes a new Object[] holding the method's arguments, primitives boxed. */
    static void loadArgArray(MethodAssembly mw, Class<?>[] params) {
        // For each argument this duplicates the array reference, pushes the index, loads and boxes
        // the value, and stores it. So (int x, String s) yields { Integer.valueOf(x), s }.
        mw.PUSH(params.length).ANEWARRAY(java_lang_Object);
        int slot = 1;
        for (int i = 0; i < params.length; i++) {
            mw.DUP().PUSH(i).XLOAD(slot, params[i]);
            box(mw, params[i]);
            mw.AASTORE();
            slot += AsmType.getSize(params[i]);
        }
    }

    private static void box(MethodAssembly mw, Class<?> type) {
        // Boxes the value on the stack. After a void call nothing was pushed, so null stands for
        // the result. A primitive goes through its wrapper's valueOf, and a reference is left as
        // it is.
        if (type == void.class)
            mw.ACONST_NULL();
        else if (type.isPrimitive())
            mw.INVOKE(method(Utils.getWrapperClass(type), "valueOf", type));
    }

    /** Returns the Object on the stack as the method's return type. */
    static void returnValue(MethodAssembly mw, Class<?> type) {
        if (type == void.class) {
            // A void method discards the Object the call returned.
            mw.POP().RETURN();
        } else if (type.isPrimitive()) {
            Class<?> wrapper = Utils.getWrapperClass(type);
            // A primitive is unboxed through its wrapper. For int this is ((Integer)
            // value).intValue().
            mw.CHECKCAST(wrapper).INVOKE(method(wrapper, type.getName() + "Value")).XRETURN(type);
        } else {
            // Object needs no cast; any other reference type is cast to the declared type.
            if (type != java_lang_Object)
                mw.CHECKCAST(type);
            mw.ARETURN();
        }
    }

    private static Class<?>[] withRemoteException(Class<?>[] exceptions) {
        for (Class<?> e : exceptions) {
            // If any declared exception is RemoteException or a supertype of it, such as
            // Exception, the list already covers it and is kept unchanged.
            if (e.isAssignableFrom(java_rmi_RemoteException))
                return exceptions;
        }
        return Utils.addToList(exceptions, java_rmi_RemoteException);
    }

    private MethodAssembly newMethod(ClassAssembly cw, Method m, boolean remote) {
        Class<?>[] exceptions = m.getExceptionTypes();
        // Methods of remote views declare RemoteException in addition to the interface method's
        // own exceptions.
        if (remote)
            exceptions = withRemoteException(exceptions);
        return cw.newMethod(ACC_PUBLIC, m.getName(), m.getReturnType(), m.getParameterTypes(),
                            exceptions);
    }

    /**
     * Body of a business method: hands the call to the component (pushed by loadComponent), or
     * for an asynchronous method starts it on a pool thread and returns its Future.
     */
    private void businessBody(MethodAssembly mw, int i, Consumer<MethodAssembly> loadComponent,
                              boolean remote) {
        MethodDesc md = methodTable[i];
        Method m = md.getMethod();
        Class<?>[] params = m.getParameterTypes();
        Class<?> ret = m.getReturnType();
        // Synchronous calls go through the component with the MethodDesc and boxed arguments.
        // Create methods use invokeCreate, and the result is converted back to the method's return
        // type.
        if (!md.isAsync()) {
            loadComponent.accept(mw);
            loadMethodDesc(mw, i);
            loadArgArray(mw, params);
            mw.INVOKE(md.isCreate() ? _Component__invokeCreate : _Component__invoke);
            returnValue(mw, ret);
            return;
        }
        // The future is kept in the first local after the arguments. It is created from a new
        // EjbAsyncTask by the local or remote factory, then submitted together with the component,
        // MethodDesc and arguments.
        int future = firstFreeSlot(params);
        mw.NEW(EjbAsyncTask.class).DUP().INVOKE(ctor(EjbAsyncTask.class))
          .INVOKE(remote ? CREATE_REMOTE_FUTURE : CREATE_LOCAL_FUTURE).XSTORE(future, java_lang_Object)
          .ALOAD(future);
        loadComponent.accept(mw);
        loadMethodDesc(mw, i);
        loadArgArray(mw, params);
        mw.INVOKE(remote ? SUBMIT_REMOTE : SUBMIT);
        if (remote) {
            // the caller's Future asks this bean's remote business object for the outcome
            mw.ALOAD(future);
            loadComponent.accept(mw);
            mw.INVOKE(GET_BUSINESS_OBJECT).INVOKE(SET_TARGET);
        }
        // A void asynchronous method returns at once, and any other returns the future as its
        // result.
        if (ret == void.class)
            mw.RETURN();
        else
            mw.ALOAD(future).ARETURN();
    }

    private static Consumer<MethodAssembly> componentGetter(Class<?> base) {
        // getComponent must be declared by the base class itself, because method() does not search
        // superclasses. The generated code calls it on this.
        Method getter = method(base, "getComponent");
        return mw -> mw.THIS().INVOKE(base, getter);
    }

    /** The local proxy or the remote adapter implementation of the business interfaces. */
    private void genBusinessObject(boolean local) {
        String name = methodTableDeclaringClass;
        Class<?> base = local ? container_EJBLocalObjectProxy : container_EJBObjectAdapterImpl;
        // The local proxy implements every local business interface, while the remote class
        // implements the single generated adapter interface.
        Class<?>[] interfaces = local ? model.getBusinessLocal()
                                      : new Class<?>[] { model.getBusinessRemoteAdapterClass() };
        ClassAssembly cw = newClass(name, base, interfaces);
        emitMethodTable(cw);
        Consumer<MethodAssembly> component = componentGetter(base);
        for (int i = 0; i < methodTable.length; i++) {
            MethodAssembly mw = newMethod(cw, methodTable[i].getMethod(), !local);
            // In the remote class both the throws clause and the asynchronous path use the remote
            // variants.
            businessBody(mw, i, component, !local);
            mw.end();
        }
        if (!local) {
            // the outcome of asynchronous calls, see EjbRemoteFutureTask
            asyncOperation(cw, "get", "remoteGet", short.class);
            asyncOperation(cw, "getWithTimeout", "remoteGetWithTimeout", short.class, long.class, java_lang_String);
            asyncOperation(cw, "cancel", "remoteCancel", short.class);
            asyncOperation(cw, "isDone", "remoteIsDone", short.class);
        }
        addClass(name, cw);
    }

    /**
     * No receiver is pushed: the EjbAsyncInvManager method is called with just the interface
     * method's arguments, and its result is returned unconverted.
     */
    private static void asyncOperation(ClassAssembly cw, String name, String target, Class<?>... params) {
        Method m = method(EjbAsyncInvManager.class, target, params);
        MethodAssembly mw = cw.newMethod(ACC_PUBLIC, name, m.getReturnType(), params,
                                         withRemoteException(m.getExceptionTypes()));
        loadArgs(mw, params);
        mw.INVOKE(m).ARETURN().end();
    }

    /** The no-interface view: a subclass of the bean class overriding its business methods. */
    private void genLocalBean() {
        String name = methodTableDeclaringClass;
        // The component field and its setter carry the container's suffix in their names. The
        // setter must be called before any business call, since every overriding method reads the
        // field.
        String field = "component" + LOCALBEAN_SUFFIX;
        ClassAssembly cw = newClass(name, ejbClass, null);
        cw.addField(ACC_PRIVATE, field, container_Component, null);
        cw.newMethod(ACC_PUBLIC, "setComponent" + LOCALBEAN_SUFFIX, void.class,
                     new Class<?>[] { container_Component }, null)
          .THIS().ALOAD(1).PUTFIELD(name, field, container_Component).RETURN().end();
        emitMethodTable(cw);
        Consumer<MethodAssembly> component = mw -> mw.THIS().GETFIELD(name, field, container_Component);
        for (int i = 0; i < methodTable.length; i++) {
            Method m = methodTable[i].getMethod();
            // Static and final methods cannot be overridden, so they keep the bean class's own
            // code and do not go through the component.
            if ((m.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0)
                continue;
            MethodAssembly mw = newMethod(cw, m, false);
            businessBody(mw, i, component, false);
            mw.end();
        }
        addClass(name, cw);
    }

    /** The EJB 2.x remote or local object class; it also holds the home's method table. */
    private void genComponentObject() {
        String name = methodTableDeclaringClass;
        // Local or remote object base, implementing the component interface.
        Class<?> base = isLocal ? container_EJBLocalObjectImpl : container_EJBObjectImpl;
        ClassAssembly cw = newClass(name, base, new Class<?>[] { compClass });
        emitMethodTable(cw);
        Consumer<MethodAssembly> component = componentGetter(base);
        for (int i = 0; i < methodTable.length; i++) {
            MethodDesc md = methodTable[i];
            if (md.isHome() || md.isStandard())
                continue;   // home methods go to the home; standard ones are in the base class
            MethodAssembly mw = newMethod(cw, md.getMethod(), !isLocal);
            if (md.isRemove() && isStatelessSession)
                mw.RETURN();   // no instance belongs to the client: ejbRemove is the container's
            else
                businessBody(mw, i, component, false);
            mw.end();
        }
        addClass(name, cw);
    }

    /** The EJB 2.x remote or local home class. */
    private void genHome(String name) {
        // The home extends the local or remote home base and implements the home interface. Its
        // methods obtain the container through the base's getContainer.
        Class<?> base = isLocal ? container_EJBLocalHomeImpl : container_EJBHomeImpl;
        ClassAssembly cw = newClass(name, base, new Class<?>[] { homeClass });
        Method getContainer = method(base, "getContainer");
        // Create and finder methods return this view of the component: the local or the remote EJB
        // object.
        Method getObject = isLocal ? _Component__getEJBLocalObject : _Component__getEJBObject;
        for (int i = 0; i < methodTable.length; i++) {
            MethodDesc md = methodTable[i];
            Method m = md.getMethod();
            if (!md.isHome())
                continue;
            if (md.isStandard()) {
                // Standard home methods are inherited from the base. The only exception is an
                // entity's remove(Object), which needs the component's remove entry.
                if (isEntity && m.getName().equals("remove")
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[] { java_lang_Object }))
                    genEntityRemove(cw, m, getContainer);
                continue;
            }
            MethodAssembly mw = newMethod(cw, m, !isLocal);
            if (md.isCreate() && isEntity) {
                genEntityCreate(mw, i, getContainer, getObject);
            } else if (md.isCreate()) {
                // A session create makes a new component. For a stateful bean a DUP keeps the
                // component while invokeCreate runs the create with the arguments and its result
                // is dropped. The component's EJB object is returned.
                mw.THIS().INVOKE(base, getContainer).INVOKE(_Container__createComponent);
                if (!isStatelessSession) {
                    mw.DUP();
                    loadMethodDesc(mw, i);
                    loadArgArray(mw, m.getParameterTypes());
                    mw.INVOKE(_Component__invokeCreate).POP();
                }
                mw.INVOKE(getObject).CHECKCAST(compClass).ARETURN();
            } else {
                genEntityHomeMethod(mw, i, getContainer, getObject);
            }
            mw.end();
        }
        addClass(name, cw);
    }

    /** remove(primaryKey): the entity's remove method run on the entity found by the key. */
    private void genEntityRemove(ClassAssembly cw, Method m, Method getContainer) {
        // Looks for the component-side remove entry. If several match, the last one wins, and with
        // none no remove(Object) is generated.
        int remove = -1;
        for (int i = 0; i < methodTable.length; i++) {
            if (!methodTable[i].isHome() && methodTable[i].isRemove())
                remove = i;
        }
        if (remove < 0)
            return;
        MethodAssembly mw = newMethod(cw, m, !isLocal);
        // Finds the entity by the key in argument 1, runs its remove entry with no arguments, and
        // discards the result.
        mw.THIS().INVOKE(getContainer.getDeclaringClass(), getContainer)
          .CHECKCAST(container_EntityContainer).ALOAD(1).INVOKE(_EntityContainer__findComponent);
        loadMethodDesc(mw, remove);
        mw.PUSH(0).ANEWARRAY(java_lang_Object).INVOKE(_Component__invoke).POP().RETURN().end();
    }

    /**
     * create: a new component, then ejbCreate, postCreate(key) and ejbPostCreate on the bean,
     * all between the component's preCreate and postInvoke.
     */
    private void genEntityCreate(MethodAssembly mw, int i, Method getContainer, Method getObject) {
        Method m = methodTable[i].getMethod();
        Class<?>[] params = m.getParameterTypes();
        Method ejbCreate = methodTable[i].getEjbMethod();
        Method ejbPostCreate;
        try {
            // The post-create method name is derived from the create name, so create maps to
            // ejbPostCreate and createLarge to ejbPostCreateLarge, with the same parameter types.
            ejbPostCreate = ejbClass.getMethod("ejbPost" + Utils.capitalize(m.getName()), params);
        } catch (NoSuchMethodException ex) {
            env.error(sm.get("ejbc.006", new Object[] { "ejbPost" + Utils.capitalize(m.getName()),
                ejbClass.getName(), m.getName(), homeClass.getName() }));
            // After reporting the error the method body only throws null, which raises
            // NullPointerException when called.
            mw.ACONST_NULL().ATHROW();
            return;
        }
        // Four locals follow the arguments. For create(String) these are comp 2, ex 3, ejb 4 and
        // key 5.
        int comp = firstFreeSlot(params), ex = comp + 1, ejb = comp + 2, key = comp + 3;
        mw.THIS().INVOKE(getContainer.getDeclaringClass(), getContainer)
          .INVOKE(_Container__createComponent).XSTORE(comp, java_lang_Object)
          .ACONST_NULL().XSTORE(ex, java_lang_Object);
        // The protected range starts after createComponent, so a failure there does not reach
        // postInvoke.
        Label start = mw.label();
        mw.ALOAD(comp);
        loadMethodDesc(mw, i);
        // preCreate returns the context that supplies the bean instance, which is cast to the bean
        // class and kept in ejb.
        mw.INVOKE(_Component__preCreate).INVOKE(_Context__getEJB).CHECKCAST(ejbClass)
          .XSTORE(ejb, java_lang_Object).ALOAD(ejb);
        loadArgs(mw, params);
        mw.INVOKE(ejbClass, ejbCreate);
        // The ejbCreate result becomes the key passed to postCreate: a primitive is boxed and a
        // void create gives null.
        box(mw, ejbCreate.getReturnType());
        mw.XSTORE(key, java_lang_Object).ALOAD(comp).ALOAD(key).INVOKE(_Component__postCreate)
          .ALOAD(ejb);
        loadArgs(mw, params);
        mw.INVOKE(ejbClass, ejbPostCreate);
        // ejbCreate, postCreate and ejbPostCreate all run inside the try range that ends here.
        callEnd(mw, start, ex, _Component__postInvoke, comp);
        // The EJB object is returned only after postInvoke has run without returning an exception.
        mw.ALOAD(comp).INVOKE(getObject).CHECKCAST(compClass).ARETURN();
    }

    /**
     * Finders and home business methods of an entity: the bean method (or, for a CMP finder,
     * the persistence manager; for findByPrimaryKey the container's findComponent) runs between
     * the container's preInvoke and postInvoke; found keys are turned into EJB objects.
     */
    private void genEntityHomeMethod(MethodAssembly mw, int i, Method getContainer, Method getObject) {
        MethodDesc md = methodTable[i];
        Method m = md.getMethod();
        Class<?>[] params = m.getParameterTypes();
        Class<?> ret = m.getReturnType();
        // cmpFinder sends the call to the container or persistence manager instead of the bean.
        // multi marks a finder whose return type is not the component interface, so it returns
        // several entities.
        boolean cmpFinder = md.isFind() && isCMP;
        boolean multi = md.isFind() && ret != compClass;
        // Five locals follow the arguments. For findByName(String) these are cont 2, ex 3, result
        // 4, coll 5 and it 6.
        int cont = firstFreeSlot(params), ex = cont + 1, result = cont + 2, coll = cont + 3, it = cont + 4;
        mw.THIS().INVOKE(getContainer.getDeclaringClass(), getContainer).CHECKCAST(container_EntityContainer)
          .XSTORE(cont, java_lang_Object).ACONST_NULL().XSTORE(ex, java_lang_Object)
          .ACONST_NULL().XSTORE(result, java_lang_Object);
        Label start = mw.label();
        mw.ALOAD(cont);
        loadMethodDesc(mw, i);
        // preInvoke leaves a context on the stack. The bean path takes the bean from it, and both
        // CMP paths pop it.
        mw.INVOKE(_EntityContainer__preInvoke);
        if (cmpFinder && md.isFindByPrimaryKey()) {
            // findByPrimaryKey finds the component for the key in argument 1 and keeps its key as
            // the result.
            mw.POP().ALOAD(cont).ALOAD(1).INVOKE(_EntityContainer__findComponent)
              .INVOKE(method(container_Component, "getKey"));
        } else if (cmpFinder) {
            // Other CMP finders pass the MethodDesc's Method and the boxed arguments to the
            // persistence manager's ejbFind or ejbFindCollection.
            mw.POP().ALOAD(cont).INVOKE(_EntityContainer__getPersistenceManager);
            loadMethodDesc(mw, i);
            mw.INVOKE(_MethodDesc__getMethod);
            loadArgArray(mw, params);
            mw.INVOKE(multi ? _PersistenceManager__ejbFindCollection : _PersistenceManager__ejbFind);
        } else {
            // BMP finders and home business methods call the bean's own method, and its result is
            // boxed.
            mw.INVOKE(_Context__getEJB).CHECKCAST(ejbClass);
            loadArgs(mw, params);
            mw.INVOKE(ejbClass, md.getEjbMethod());
            box(mw, md.getEjbMethod().getReturnType());
        }
        // The result is stored in a local so that it is still available after the try block and
        // postInvoke.
        mw.XSTORE(result, java_lang_Object);
        callEnd(mw, start, ex, _EntityContainer__postInvoke, cont);
        if (!md.isFind()) {
            mw.ALOAD(result);
            returnValue(mw, ret);
        } else if (!multi) {
            // A single-entity finder turns the found key into its component and returns that
            // component's EJB object.
            mw.ALOAD(cont).ALOAD(result).INVOKE(_EntityContainer__getComponent).INVOKE(getObject)
              .CHECKCAST(compClass).ARETURN();
        } else {
            // CMP collection finders always return an Enumeration here, while bean finders are
            // read by their declared type: Enumeration, or otherwise a Collection walked with its
            // Iterator.
            boolean enumeration = cmpFinder || ret == Enumeration.class;
            Method hasNext = enumeration ? _Enumeration__hasMoreElements : _Iterator__hasNext;
            Method next = enumeration ? _Enumeration__nextElement : _Iterator__next;
            mw.NEW(portable_ObjectCollection).DUP().INVOKE(ctor(portable_ObjectCollection))
              .XSTORE(coll, java_lang_Object).ALOAD(result);
            if (enumeration)
                mw.CHECKCAST(java_util_Enumeration);
            else
                mw.CHECKCAST(java_util_Collection).INVOKE(_Collection__iterator);
            mw.XSTORE(it, java_lang_Object);
            Label loop = mw.label();
            Label done = new Label();
            // Each found key becomes its component's EJB object and is added to a new
            // ObjectCollection, which is returned in place of the keys.
            mw.ALOAD(it).INVOKE(hasNext).IFEQ(done)
              .ALOAD(coll).CHECKCAST(portable_ObjectCollection).ALOAD(cont).ALOAD(it).INVOKE(next)
              .INVOKE(_EntityContainer__getComponent).INVOKE(getObject)
              .INVOKE(_ObjectCollection__addElement).GOTO(loop)
              .mark(done).ALOAD(coll).ARETURN();
        }
    }

    /**
     * Closes the try block opened at start: any Throwable is kept in local ex and passed to
     * postInvoke (called on the object in local target); the returned exception is thrown.
     */
    private static void callEnd(MethodAssembly mw, Label start, int ex, Method postInvoke, int target) {
        // The normal path jumps over the handler with ex still null. The handler stores the
        // Throwable in ex and falls through to the same code. postInvoke receives ex and returns
        // the exception to throw, or null to return normally.
        Label after = new Label();
        Label end = mw.label();
        mw.GOTO(after);
        Label handler = mw.label();
        mw.XSTORE(ex, java_lang_Object).mark(after)
          .ALOAD(target).CHECKCAST(postInvoke.getDeclaringClass()).ALOAD(ex)
          .CHECKCAST(java_lang_Throwable).INVOKE(postInvoke).XSTORE(ex, java_lang_Object);
        Label ok = new Label();
        // Only a non-null result of postInvoke is thrown. Because the try range ends before
        // postInvoke, an exception from postInvoke itself is not caught here.
        mw.ALOAD(ex).IFNULL(ok).ALOAD(ex).CHECKCAST(java_lang_Throwable).ATHROW().mark(ok);
        // The handler covers start up to end for any Throwable, which is only the body.
        mw.TryCatchBlock(start, end, handler, java_lang_Throwable);
    }
}
