/*
 * Builds one descriptor per non-primitive, non-array class so RMI types can be expressed in IDL,
 * sorting each class into special interface or class, remote interface, abstract interface, remote
 * implementation, serializable value, or non-conforming interface or class. forCompound tries
 * these classifiers in a fixed order, and the first non-null result wins. Each classifier
 * constructs the descriptor, stores it with Type.putType, and only then calls initialize, which
 * fills in the IDL name, direct interfaces and methods. The constructor derives the boolean flags
 * from assignability to CORBA, IDL and exception types, and destroy walks parent, interfaces and
 * methods to release what they hold.
 */
package com.fensalor.corba.rmi.generator;

import com.fensalor.corba.rmi.ValuePassingOptimization;

import java.io.Externalizable;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ValueBase;

/**
 * Compound datatype descriptor. Describes classes, interfaces and exceptions.
 * Provides support for type access and exception translation
 */
public class CompoundType extends Type {

	public boolean isCORBAObject() {
		return isCORBAObject;
	}

	public boolean isIDLEntity() {
		return isIDLEntity;
	}

	public boolean isValueBase() {
		return isValueBase;
	}

	public boolean isValuePassingOptimization() {
		return isValuePassingOptimization;
	}

	public boolean isAbstractBase() {
		return isAbstractBase;
	}

	public boolean isException() {
		return isException;
	}

	public boolean isCheckedException() {
		return isCheckedException;
	}

	public boolean isRemoteExceptionOrSubclass() {
		return isRemoteExceptionOrSubclass;
	}

	public boolean isCORBAUserException() {
		return isCORBAUserException;
	}

	public boolean isIDLEntityException() {
		return isIDLEntity() && isException();
	}

	/**
	 * An IDLEntity counts as boxed only when it is none of value base, abstract base, CORBA object
	 * or IDL-entity exception; for example, an IDLEntity class that is also a Throwable is not
	 * boxed.
	 */
	public boolean isBoxed() {
		return isIDLEntity() && !isValueBase() && !isAbstractBase()
				&& !isCORBAObject() && !isIDLEntityException();
	}

	public String getIDLExceptionName() {
		return idlExceptionName;
	}

	public CompoundType getSuperclass() {
		return parent;
	}

	/**
	 * Returns a shallow copy, so callers can't replace entries but share the descriptors; the
	 * result is null before initialize has run and after destroy.
	 */
	public CompoundType[] getInterfaces() {
		if (interfaces != null) {
			return interfaces.clone();
		} else {
			return null;
		}
	}

	public RemoteMethod[] getMethods() {
		if (methods != null) {
			return methods.clone();
		} else {
			return null;
		}
	}

	/**
	 * Factory for compound types. Creates or retrieves a type representation
	 * for a given class. Each class will have one and only one corresponding
	 * descriptor for its type.
	 *
	 * @param cdef
	 *            the non-primitive class to find a type representation for
	 *
	 * @return the registered or newly constructed descriptor object
	 */
	public static CompoundType forCompound(Class cdef) {

		// Callers must pass neither a primitive nor an array class, and this is enforced only when
		// assertions are enabled.
		assert (!cdef.isPrimitive() && !cdef.isArray());

		CompoundType result = null;
		// A class already stored with Type.putType is returned as is, so repeated calls for one
		// class yield the same descriptor; the cast assumes the stored entry is a CompoundType.
		Type existing = Type.getType(cdef);

		if (existing != null) {
			return (CompoundType) existing;
		} else {
			// Interfaces are tried as special, then as remote or abstract depending on whether
			// they extend Remote; if those checks fail they fall back to forNCInterface, which
			// always returns a descriptor.
			if (cdef.isInterface()) {
				result = forSpecialInterface(cdef);

				if (result == null) {
					if (Remote.class.isAssignableFrom(cdef)) {
						result = forRemote(cdef);
					} else {
						result = forAbstract(cdef);
					}

					if (result == null) {
						result = forNCInterface(cdef);
					}
				}
			} else {
				// A Remote class is never tried as a value even when it is also Serializable; a
				// class rejected by forImplementation, or neither remote nor serializable, becomes
				// a non-conforming class.
				result = forSpecialClass(cdef);

				if (result == null) {
					if (Remote.class.isAssignableFrom(cdef)) {
						result = forImplementation(cdef);
					} else if (Serializable.class.isAssignableFrom(cdef)) {
						result = forValue(cdef);
					}
					if (result == null) {
						result = forNCClass(cdef);
					}
				}
			}
		}

		return result;
	}

	@Override
	protected void destroy() {
		// The inherited destroyed flag lets a descriptor that is reached again through its parent,
		// interfaces or methods skip a second teardown.
		if (!destroyed) {
			super.destroy();

			// break back refs
			if (parent != null) {
				parent.destroy();
				parent = null;
			}
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					if (interfaces[i] != null) {
						interfaces[i].destroy();
					}
				}
				interfaces = null;
			}
			if (methods != null) {
				for (int i = 0; i < methods.length; i++) {
					if (methods[i] != null) {
						methods[i].destroy();
					}
				}
				methods = null;
			}
		}
	}

	protected CompoundType(Class cdef, int typeCode) {
		// TM_COMPOUND is ORed into every code passed here, so classifiers supply only their kind
		// bits.
		super(cdef, typeCode | Constants.TM_COMPOUND);

		// Flags use assignability, so implementors and subclasses count too; for example, any
		// class implementing IDLEntity sets isIDLEntity.
		isCORBAObject = org.omg.CORBA.Object.class.isAssignableFrom(classDef);
		isIDLEntity = IDLEntity.class.isAssignableFrom(classDef);
		isValueBase = ValueBase.class.isAssignableFrom(classDef);
		isValuePassingOptimization = ValuePassingOptimization.class
				.isAssignableFrom(classDef);
		isAbstractBase = isInterface() && isIDLEntity && !isValueBase
				&& !isCORBAObject;

		// Only UserException itself matches, not its subclasses, because this compares with ==
		// rather than isAssignableFrom.
		isCORBAUserException = (classDef == UserException.class);
		if (Throwable.class.isAssignableFrom(classDef)) {
			isException = true;
			// Checked means a Throwable outside RuntimeException and Error: IOException is
			// checked, IllegalStateException is not. For non-throwables these flags stay false.
			isCheckedException = !RuntimeException.class
					.isAssignableFrom(classDef)
					&& !Error.class.isAssignableFrom(classDef);
			isRemoteExceptionOrSubclass = RemoteException.class
					.isAssignableFrom(classDef);
		} else {
			isException = false;
		}

		// JVM-style descriptor, for example java.lang.String gives Ljava/lang/String;.
		setSignature("L" + cdef.getName().replace('.', '/') + ";");
	}

	protected void initialize(String idlName, Vector directInterfaces,
			Vector directMethods) {

		// A null idlName means the name is derived from the Java name and the boxed flag; special
		// types pass a fixed IDL name instead.
		if (idlName == null)
			idlName = IDLNames.getTypeName(getName(), isBoxed());
		setIDLName(idlName);

		if (isException()) {
			isException = true;
			// Exceptions also get a separate IDL exception name, derived from the IDL type name
			// just set.
			idlExceptionName = IDLNames.getExceptionName(idlName);
		}

		// Null or empty inputs become empty arrays, so later loops such as copyRemoteMethods over
		// getInterfaces need no null check.
		if (directInterfaces != null && directInterfaces.size() > 0) {
			interfaces = new CompoundType[directInterfaces.size()];
			directInterfaces.copyInto(interfaces);
		} else {
			interfaces = new CompoundType[0];
		}

		// The vector may hold RemoteMethod objects copied from interfaces by copyRemoteMethods, or
		// raw reflection Methods from addRemoteMethods; the raw ones are wrapped with this type as
		// owner.
		if (directMethods != null && directMethods.size() > 0) {
			methods = new RemoteMethod[directMethods.size()];
			for (int i = 0; i < methods.length; i++) {
				Object method = directMethods.elementAt(i);
				if (method instanceof RemoteMethod) {
					methods[i] = (RemoteMethod) method;
				} else {
					methods[i] = new RemoteMethod(this, (Method) method);
				}
			}

			// Method naming receives the whole array at once rather than one method at a time.
			IDLNames.setMethodNames(methods);
		} else {
			methods = new RemoteMethod[0];
		}
	}

	/**
	 * Only the superclass chain is resolved; interfaces and Object have a null superclass and so
	 * get no parent, and the cast requires the superclass to resolve to a CompoundType.
	 */
	protected void initParents() {
		Class parentDef = classDef.getSuperclass();
		if (parentDef != null) {
			parent = (CompoundType) makeType(parentDef);
		}
	}

	// true for RemoteException, IOException, Exception and Throwable
	public static boolean isRemoteException(Class exceptionType) {
		// Only exact matches count, so a method declaring only java.io.FileNotFoundException does
		// not qualify as remote.
		if (exceptionType == RemoteException.class
				|| exceptionType == IOException.class
				|| exceptionType == Exception.class
				|| exceptionType == Throwable.class) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isIDLEntityException(Class type) {
		// Arrays are unwrapped to their innermost component, so an array of an IDLEntity Throwable
		// still counts.
		while (type.isArray()) {
			type = type.getComponentType();
		}
		if (IDLEntity.class.isAssignableFrom(type)
				&& Throwable.class.isAssignableFrom(type)) {
			return true;
		}
		return false;
	}

	/**
	 * A method conforms when it declares at least one of the four exception types above and
	 * neither its return type nor any parameter is an IDL-entity exception; void f() throws
	 * IOException conforms.
	 */
	protected static boolean isConformingRemoteMethod(Method method) {
		boolean haveRemote = false;
		boolean haveIDLEntity = false;

		Class[] exceptions = method.getExceptionTypes();
		for (int i = 0; i < exceptions.length; i++) {
			if (isRemoteException(exceptions[i])) {
				haveRemote = true;
				break;
			}
		}
		haveIDLEntity = isIDLEntityException(method.getReturnType());
		// The parameter scan is skipped once the return type already disqualifies the method.
		if (!haveIDLEntity) {
			Class[] args = method.getParameterTypes();
			for (int i = 0; i < args.length; i++) {
				if (isIDLEntityException(args[i])) {
					haveIDLEntity = true;
					break;
				}
			}
		}
		return (haveRemote && !haveIDLEntity) ? true : false;
	}

	/**
	 * Each direct interface is resolved to a descriptor. One that is not remote, abstract or
	 * java.rmi.Remote fails the whole class, and by then the list may already hold the earlier
	 * interfaces.
	 */
	protected static boolean addRemoteInterfaces(Class cdef, Vector list) {
		Class[] interfaces = cdef.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			Type type = makeType(interfaces[i]);
			if (!type.isType(Constants.TYPE_REMOTE) && !type.isType(Constants.TYPE_ABSTRACT)
					&& !type.isType(Constants.TYPE_JAVA_RMI_REMOTE)) {
				return false;
			}
			list.addElement(type);
		}
		return true;
	}

	// Collects the conforming java.lang.reflect.Method objects of a type and
	// its interfaces; fails on a non-conforming or conflicting method.
	protected static boolean addRemoteMethods(Class current,
			Vector directMethods) {
		// Superinterfaces are processed first, so inherited methods enter the list before the ones
		// declared here.
		Class[] interfaces = current.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (!addRemoteMethods(interfaces[i], directMethods)) {
				return false;
			}
		}

		Method[] declaredMethods = current.getDeclaredMethods();
		for (int i = 0; i < declaredMethods.length; i++) {
			Method currentMethod = declaredMethods[i];
			Method existingMethod = null;

			if (!isConformingRemoteMethod(currentMethod)) {
				return false;
			}

			// Methods are matched by name and exact parameter types only; return types and
			// declared exceptions are ignored.
			for (int j = 0; j < directMethods.size(); j++) {
				if (isIdentical(currentMethod,
						(Method) directMethods.elementAt(j))) {
					existingMethod = (Method) directMethods.elementAt(j);
					break;
				}
			}

			if (existingMethod == null) {
				directMethods.addElement(currentMethod);
			} else {
				Class existingMethodClassDef = existingMethod
						.getDeclaringClass();
				// A duplicate is tolerated only when one declaring type inherits from the other or
				// they are the same, and the first-seen Method is kept; the same signature in two
				// unrelated interfaces makes the type fail.
				if (current == existingMethodClassDef
						|| inheritsFrom(current, existingMethodClassDef)
						|| inheritsFrom(existingMethodClassDef, current)) {
					continue;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	protected static boolean isIdentical(Method m1, Method m2) {
		if (m1.getName().equals(m2.getName())) {
			Class[] args1 = m1.getParameterTypes();
			Class[] args2 = m2.getParameterTypes();
			if (args1.length == args2.length) {
				for (int i = 0; i < args1.length; i++) {
					if (args1[i] == args2[i]) {
						continue;
					} else {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks superclasses and interfaces depth first, returning true when otherClz is clz itself or
	 * any ancestor of it.
	 */
	protected static boolean inheritsFrom(Class clz, Class otherClz) {
		if (clz == otherClz) {
			return true;
		} else {
			Class superClz = clz.getSuperclass();
			if (superClz != null) {
				if (inheritsFrom(superClz, otherClz)) {
					return true;
				}
			}
			Class[] interfaces = clz.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				if (inheritsFrom(interfaces[i], otherClz)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Resolves each declared exception and drops repeats: declared {A, B, A} has its later A
	 * nulled, so dupCount is 1 and the result is [A, B].
	 */
	protected static CompoundType[] getMethodExceptions(Method method) {
		CompoundType[] exceptions;
		Class[] except = method.getExceptionTypes();
		exceptions = new CompoundType[except.length];
		for (int i = 0; i < except.length; i++) {
			exceptions[i] = (CompoundType) makeType(except[i]);
		}

		int dupCount = 0;
		for (int i = 0; i < exceptions.length; i++) {
			for (int j = 0; j < exceptions.length; j++) {
				if (i != j && exceptions[i] != null
						&& exceptions[i].equals(exceptions[j])) {
					exceptions[j] = null;
					dupCount++;
				}
			}
		}
		if (dupCount > 0) {
			int offset = 0;
			CompoundType[] temp = new CompoundType[exceptions.length
					- dupCount];
			for (int i = 0; i < exceptions.length; i++) {
				if (exceptions[i] != null) {
					temp[offset++] = exceptions[i];
				}
			}
			exceptions = temp;
		}
		return exceptions;
	}

	/**
	 * Handles special and built-in interfaces. These take precedence over (and
	 * prevent future interpretation as) value types or interface types.
	 */
	private static CompoundType forSpecialInterface(Class cdef) {
		assert (cdef.isInterface());

		CompoundType result = null;
		int typeCode = 0;
		String name = cdef.getName();
		String idlName = null;

		if (cdef == Remote.class) {
			typeCode = Constants.TYPE_JAVA_RMI_REMOTE;
			idlName = "java::rmi::Remote";
		} else if (cdef == Serializable.class) {
			typeCode = Constants.TYPE_ANY;
			idlName = "java::io::Serializable";
		} else if (cdef == Externalizable.class) {
			typeCode = Constants.TYPE_ANY;
			idlName = "java::io::Externalizable";
		} else if (cdef == IDLEntity.class) {
			typeCode = Constants.TYPE_ANY;
			idlName = "org::omg::CORBA::portable::IDLEntity";
		} else if (cdef == org.omg.CORBA.Object.class) {
			typeCode = Constants.TYPE_CORBA_OBJECT;
			idlName = "Object";
		} else if (org.omg.CORBA.Object.class.isAssignableFrom(cdef)) {
			typeCode = Constants.TYPE_CORBA_OBJECT;
			idlName = IDLNames.getTypeName(name, false);
		}

		// typeCode stays 0 when no branch matched, which tells forCompound to try the next
		// classifier.
		if (typeCode == 0) {
			return null;
		}

		result = new CompoundType(cdef, typeCode | Constants.TM_SPECIAL_INTERFACE | Constants.TM_INTERFACE);
		Type.putType(cdef, result);
		result.initialize(idlName, null, null);

		return result;
	}

	/**
	 * Handles special and built-in classes. These take precedence over (and
	 * prevent future interpretation as) RMI-IDL value types or interfaces.
	 */
	private static CompoundType forSpecialClass(Class cdef) {
		assert (!cdef.isInterface());

		CompoundType result = null;
		int typeCode = 0;
		String name = cdef.getName();
		String idlName = null;

		// Only Object and String are special classes, and both get a fixed IDL name.
		if (cdef == Object.class) {
			typeCode = Constants.TYPE_ANY;
			idlName = "java::lang::_Object";
		} else if (cdef == String.class) {
			typeCode = Constants.TYPE_STRING;
			idlName = "CORBA::WStringValue";
		}

		if (typeCode == 0) {
			return null;
		}

		result = new CompoundType(cdef, typeCode | Constants.TM_SPECIAL_CLASS | Constants.TM_CLASS);
		Type.putType(cdef, result);
		result.initialize(idlName, null, null);

		return result;
	}

	/**
	 * Conforming remote interfaces. Bare minimum requirements are extension of
	 * java.rmi.Remote at some level. All inherited (direct and indirect)
	 * interfaces and methods are verified.
	 */
	private static CompoundType forRemote(Class cdef) {
		assert (cdef.isInterface() && Remote.class.isAssignableFrom(cdef));

		Vector directInterfaces = new Vector();
		Vector directMethods = new Vector();

		if (!addRemoteInterfaces(cdef, directInterfaces)) {
			return null;
		}

		if (!addRemoteMethods(cdef, directMethods)) {
			return null;
		}

		// Nothing is stored until both checks pass, so a rejected interface leaves no entry and
		// forNCInterface can store its own descriptor.
		CompoundType result = new CompoundType(cdef, 134225920);
		Type.putType(cdef, result);
		result.initialize(null, directInterfaces, directMethods);

		return result;
	}

	/**
	 * Abstract interfaces: non-remote interfaces whose methods all conform
	 * to the remote method rules.
	 */
	private static CompoundType forAbstract(Class cdef) {
		// Abstract interfaces skip the interface check and record no direct interfaces; only their
		// own and inherited methods must conform.
		assert (cdef.isInterface() && !Remote.class.isAssignableFrom(cdef));

		Vector directMethods = new Vector();

		if (!addRemoteMethods(cdef, directMethods)) {
			return null;
		}

		CompoundType result = new CompoundType(cdef, 134234112);
		Type.putType(cdef, result);
		result.initialize(null, null, directMethods);

		return result;
	}

	/**
	 * Remote implementations. The superclass is analyzed and the exceptions
	 * declared by the implementing methods are recorded.
	 */
	private static CompoundType forImplementation(Class cdef) {
		assert (!cdef.isInterface() && Remote.class.isAssignableFrom(cdef));

		Vector directInterfaces = new Vector();
		Vector directMethods = new Vector();

		if (!isConformingImplementation(cdef, directInterfaces, directMethods)) {
			return null;
		}

		CompoundType result = new CompoundType(cdef, 67239936);
		// Stored before initParents and initialize, so the registry already holds this descriptor
		// if resolving the parent or methods leads back to this class.
		Type.putType(cdef, result);
		result.initParents();
		// Only methods declared by the class itself are matched to the collected interface methods
		// by name and parameter types; each match records the implementation's declared exceptions
		// on the method.
		Method[] implMethods = cdef.getDeclaredMethods();
		for (int i = 0; i < directMethods.size(); i++) {
			RemoteMethod method = (RemoteMethod) directMethods.elementAt(i);
			updateExceptions(method, implMethods);
		}
		result.initialize(null, directInterfaces, directMethods);

		return result;
	}

	private static boolean isConformingImplementation(Class cdef,
			Vector directInterfaces, Vector directMethods) {

		if (!addRemoteInterfaces(cdef, directInterfaces)) {
			return false;
		}

		// need at least one remote interface
		boolean haveRemote = false;
		// Methods of every direct interface are copied, but the class conforms only if at least
		// one interface is remote or java.rmi.Remote, so a class whose interfaces are all abstract
		// is rejected.
		for (int i = 0; i < directInterfaces.size(); i++) {
			CompoundType intf = (CompoundType) directInterfaces.elementAt(i);
			if (intf.isType(Constants.TYPE_REMOTE) || intf.isType(Constants.TYPE_JAVA_RMI_REMOTE)) {
				haveRemote = true;
			}
			copyRemoteMethods(intf, directMethods);
		}
		if (!haveRemote) {
			return false;
		}

		return true;
	}

	/**
	 * Helper method to make a list of remote methods for a given implementation
	 * (class). This includes only direct methods, but recursively includes
	 * parent interfaces' methods.
	 */
	private static void copyRemoteMethods(CompoundType type, Vector list) {
		// Types that are not TYPE_REMOTE contribute no methods, and their parents are not walked.
		if (type.isType(Constants.TYPE_REMOTE)) {
			RemoteMethod[] allMethods = type.getMethods();
			for (int i = 0; i < allMethods.length; i++) {
				RemoteMethod method = allMethods[i];
				// locate any equivalent method already stored
				if (!list.contains(method)) {
					// if none, a separate copy is a candidate to add
					list.addElement(new RemoteMethod(type, method.getMethodDef()));
				}
			}

			// recursively add parents
			CompoundType[] allInterfaces = type.getInterfaces();
			// Relies on initialize having set interfaces to a non-null, possibly empty array.
			for (int i = 0; i < allInterfaces.length; i++) {
				copyRemoteMethods(allInterfaces[i], list);
			}
		}
	}

	private static void updateExceptions(RemoteMethod method,
			Method[] implMethods) {
		for (int i = 0; i < implMethods.length; i++) {
			// ensures that equivalent methods only are considered
			if (isIdentical(implMethods[i], method.getMethodDef())) {
				// Only the first matching implementation method is used; with no match,
				// setImplExceptions is not called for that method.
				CompoundType[] implExcept = getMethodExceptions(implMethods[i]);
				method.setImplExceptions(implExcept);
				break;
			}
		}
	}

	/**
	 * Conforming serializable or externalizable values. Ignores methods for
	 * serializable or externalizable values, they are simply left out of the
	 * IDL definition.
	 */
	private static CompoundType forValue(Class cdef) {
		assert (!cdef.isInterface()
				&& Serializable.class.isAssignableFrom(cdef) && !Remote.class
				.isAssignableFrom(cdef));

		// Any Serializable, non-remote class is accepted without further checks and records no
		// interfaces or methods.
		CompoundType result = new CompoundType(cdef, 67174400);
		Type.putType(cdef, result);
		result.initialize(null, null, null);

		return result;
	}

	/**
	 * Non-conforming interfaces, ordinary interfaces. Methods are not verified
	 * or included.
	 */
	private static CompoundType forNCInterface(Class cdef) {
		assert (cdef.isInterface());

		// Always succeeds, which makes it the final fallback for interfaces.
		CompoundType result = new CompoundType(cdef, 134250496);
		Type.putType(cdef, result);
		result.initialize(null, null, null);

		return result;
	}

	/**
	 * Non-conforming classes, ordinary classes. Methods are not verified or
	 * included.
	 */
	private static CompoundType forNCClass(Class cdef) {
		assert (!cdef.isInterface());

		// Always succeeds, which makes it the final fallback for classes.
		CompoundType result = new CompoundType(cdef, 67371008);
		Type.putType(cdef, result);
		result.initialize(null, null, null);

		return result;
	}

	/**
	 * Set by initParents, which only forImplementation calls, so every other kind leaves it null.
	 */
	protected CompoundType parent;
	/**
	 * Null until initialize runs and again after destroy; otherwise possibly empty.
	 */
	protected CompoundType[] interfaces;
	protected RemoteMethod[] methods;
	protected boolean isCORBAObject = false;
	protected boolean isIDLEntity = false;
	protected boolean isAbstractBase = false;
	protected boolean isValueBase = false;
	protected boolean isValuePassingOptimization = false;
	protected boolean isCORBAUserException = false;
	protected boolean isException = false;
	protected boolean isCheckedException = false;
	protected boolean isRemoteExceptionOrSubclass = false;
	/**
	 * Set during initialize only for exceptions, and null for every other type.
	 */
	protected String idlExceptionName;
}
