/*
 * Builds class files for RMI-IIOP stubs and POA ties with ASM, from the generator's type model of
 * a remote interface or an implementation class. generateStub and generateTie build the type,
 * check its kind, and run stub() or tie() on a fresh instance whose ClassWriter collects exactly
 * one class. Both kinds share the _type_ids initializer, the per-type marshalling chosen by
 * marshal and unmarshal, and the sorted list of user exceptions, so the exception ids a tie writes
 * are the ones a stub compares against. Small emitting helpers at the end turn reflection Methods
 * and Classes into opcodes, descriptors and internal names.
 */
package com.fensalor.corba.rmi.generator;

import com.fensalor.logging.Logger;
import com.fensalor.org.objectweb.asm.ClassWriter;
import com.fensalor.org.objectweb.asm.Label;
import com.fensalor.org.objectweb.asm.MethodVisitor;
import com.fensalor.org.objectweb.asm.Opcodes;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Generates RMI-IIOP stub and POA tie classes from the generator's type model. A stub
 * (_X_Stub for remote interface X) marshals each call and maps the reply back to the result or
 * to the declared exception; when the servant is in the same ORB it calls it directly on copied
 * arguments. A tie (_C_Tie for implementation class C) reads the arguments, calls its target and
 * writes the reply.
 */
public class StubGenerator implements Opcodes {

    /**
     * Shared by both entry points: rejected types are logged at debug level, generation failures
     * as warnings.
     */
    private static Logger log = Logger.getLogger("ORB");

    private static final String OUTPUT_2_3 = "org/omg/CORBA_2_3/portable/OutputStream";
    private static final String INPUT_2_3 = "org/omg/CORBA_2_3/portable/InputStream";
    private static final String SERVANT = "org/omg/PortableServer/Servant";
    /**
     * Descriptor of every op$N method in a tie: the request stream and the response handler in,
     * the reply stream out. invokeMethod and tieOperation must use this same string or the
     * INVOKESPECIAL in _invoke would name a method that does not exist.
     */
    private static final String OP_DESC = "(L" + INPUT_2_3
        + ";Lorg/omg/CORBA/portable/ResponseHandler;)Lorg/omg/CORBA/portable/OutputStream;";

    /** Subclasses before their superclasses, IDL user exceptions first. */
    private static final Comparator<CompoundType> EXCEPTION_ORDER = new Comparator<CompoundType>() {
        private UserExceptionComparator userFirst = new UserExceptionComparator();

        public int compare(CompoundType t1, CompoundType t2) {
            int c = userFirst.compare(t1, t2);
            // When the first comparator ties, the deeper class sorts first: depth(IOException) is
            // 3 and depth(FileNotFoundException) is 4, so compare(FileNotFoundException,
            // IOException) is 3 - 4 = -1. Both the local-call instanceof chain and the tie's
            // handler table take the first match, so a superclass listed first would catch its
            // subclasses.
            return c != 0 ? c : depth(t2.getClassDef()) - depth(t1.getClassDef());
        }
    };

    private final CompoundType type;
    private final String className;
    /**
     * COMPUTE_MAXS lets end() pass zeros to visitMaxs; stack map frames are not computed, which
     * the V1_5 class file version does not require.
     */
    private final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

    private StubGenerator(CompoundType type, String className) {
        this.type = type;
        // ASM works with internal names, so a.b._X_Stub becomes a/b/_X_Stub.
        this.className = className.replace('.', '/');
    }

    /**
     * Returns the class file of the stub named stubName for the remote interface, or null if
     * the interface does not conform to RMI-IIOP.
     */
    public static byte[] generateStub(Class remoteInterface, String stubName) {
        try {
            // Building the type may throw for a class that does not conform; RuntimeException and
            // LinkageError are logged and turned into null, while other Errors propagate.
            Type t = Type.makeType(remoteInterface);
            if (!t.isType(Constants.TYPE_REMOTE)) {
                log.debug("No stub for " + remoteInterface.getName() + ": not a remote interface");
                return null;
            }
            return new StubGenerator((CompoundType)t, stubName).stub();
        } catch (RuntimeException ex) {
            log.warning("Cannot generate " + stubName, ex);
            return null;
        } catch (LinkageError ex) {
            log.warning("Cannot generate " + stubName, ex);
            return null;
        } finally {
            // Type.removeTypes runs on every exit, including the null returns and the caught
            // failures.
            Type.removeTypes();
        }
    }

    /**
     * Returns the class file of the tie named tieName for the remote implementation class, or
     * null if the class implements no conforming remote interface itself.
     */
    public static byte[] generateTie(Class implClass, String tieName) {
        try {
            Type t = Type.makeType(implClass);
            // Only an implementation type gets a tie; remote interfaces and other classes return
            // null here.
            if (!t.isType(Constants.TYPE_IMPLEMENTATION)) {
                log.debug("No tie for " + implClass.getName() + ": not a remote implementation");
                return null;
            }
            return new StubGenerator((CompoundType)t, tieName).tie();
        } catch (RuntimeException ex) {
            log.warning("Cannot generate " + tieName, ex);
            return null;
        } catch (LinkageError ex) {
            log.warning("Cannot generate " + tieName, ex);
            return null;
        } finally {
            Type.removeTypes();
        }
    }

    //
    // Stub
    //

    private byte[] stub() {
        // The stub extends javax.rmi.CORBA.Stub and implements the remote interface itself, so a
        // narrowed reference can be cast to that interface.
        cw.visit(V1_5, ACC_PUBLIC | ACC_SUPER, className, null, internal(Constants.javax_rmi_CORBA_Stub),
                 new String[] { internal(type.getClassDef()) });
        List<String> ids = new ArrayList<String>();
        // The interface's own id comes first, then the ids of the remote interfaces it extends; a
        // tie has no id of its own because its type is a class.
        ids.add(type.getRepositoryID());
        addRemoteIds(type.getInterfaces(), ids);
        typeIds(ids);
        constructor(internal(Constants.javax_rmi_CORBA_Stub));

        // _ids returns the static array itself, not a copy, so every caller gets the same array.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "_ids", "()[Ljava/lang/String;", null, null);
        mv.visitCode();
        mv.visitFieldInsn(GETSTATIC, className, "_type_ids", "[Ljava/lang/String;");
        mv.visitInsn(ARETURN);
        end(mv);

        // One stub method per remote method, each with the same name and descriptor as the
        // interface method it implements.
        RemoteMethod[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++) {
            stubMethod(methods[i]);
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    private void stubMethod(RemoteMethod m) {
        Method def = m.getMethodDef();
        Class[] params = def.getParameterTypes();
        Type[] args = m.getArguments();
        Class ret = def.getReturnType();
        // Sorted, so the local instanceof chain below tests subclasses before their superclasses.
        CompoundType[] userEx = userExceptions(m.getExceptions());
        // The wire name set by IDLNames.setMethodNames, such as _get_foo for getFoo; the tie's
        // _invoke dispatches on the same string.
        String op = m.getIDLName();

        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, def.getName(), descriptor(def), null,
                                          internalNames(def.getExceptionTypes()));
        mv.visitCode();
        int[] slots = new int[params.length];
        // Slot 0 is this, and a long or double parameter takes two slots. For (int, long, String)
        // the slots are 1, 2 and 4, and next ends at 5.
        int next = 1;
        for (int i = 0; i < params.length; i++) {
            slots[i] = next;
            next += size(params[i]);
        }
        // The locals follow the parameters; continuing the example, in=5, out=6, ex=7, id=8,
        // thrown=9, so=10 and copies=11.
        int in = next++, out = next++, ex = next++, id = next++, thrown = next++, so = next++;
        int copies = next++;
        // result is last because a long or double result takes two slots and must not overlap
        // another local; in the example it is 12.
        int result = next;

        Label start = new Label(), retry = new Label(), tryStart = new Label(), tryEnd = new Label();
        Label appEx = new Label(), appExEnd = new Label(), remarshal = new Label();
        Label release = new Label(), normal = new Label(), sysEx = new Label(), local = new Label();
        Label localStart = new Label(), localEnd = new Label(), localEx = new Label();
        Label localExEnd = new Label(), postinvoke = new Label(), remarshalEnd = new Label();
        // Handlers for the same range are matched in the order they are visited, so the
        // ApplicationException and RemarshalException entries must come before the catch-all
        // release entry.
        mv.visitTryCatchBlock(tryStart, tryEnd, appEx, "org/omg/CORBA/portable/ApplicationException");
        mv.visitTryCatchBlock(tryStart, tryEnd, remarshal, "org/omg/CORBA/portable/RemarshalException");
        mv.visitTryCatchBlock(tryStart, tryEnd, release, null);
        // A user exception thrown from the appEx block, or any failure during the retry, also
        // passes through release, so the reply is released before the exception propagates.
        mv.visitTryCatchBlock(appEx, appExEnd, release, null);
        mv.visitTryCatchBlock(remarshal, remarshalEnd, release, null);
        // This range spans the whole remote path, including the release and normal blocks, so a
        // SystemException from _request, _invoke, unmarshalling or _releaseReply is mapped by
        // Util.mapSystemException.
        mv.visitTryCatchBlock(retry, sysEx, sysEx, "org/omg/CORBA/SystemException");
        // Whatever the servant call throws goes to localEx, and whatever is thrown from there goes
        // to postinvoke, so _servant_postinvoke runs once on each way out of the local path.
        mv.visitTryCatchBlock(localStart, localEnd, localEx, "java/lang/Throwable");
        mv.visitTryCatchBlock(localEx, localExEnd, postinvoke, null);

        mv.visitLabel(start);
        mv.visitVarInsn(ALOAD, 0);
        // Util.isLocal tells whether the servant lives in this ORB; if it does, the call skips
        // marshalling entirely.
        invoke(mv, Constants._Util__isLocal);
        mv.visitJumpInsn(IFNE, local);

        // remote call: marshal, invoke, unmarshal
        mv.visitLabel(retry);
        // in is set before the try so that the release and normal blocks always load a reference,
        // which is still null when the failure came before any reply was read.
        mv.visitInsn(ACONST_NULL);
        mv.visitVarInsn(ASTORE, in);
        mv.visitLabel(tryStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(op);
        mv.visitInsn(ICONST_1);
        // _request(op, true): the true asks for a response.
        invoke(mv, Constants._ObjectImpl___request);
        mv.visitTypeInsn(CHECKCAST, OUTPUT_2_3);
        mv.visitVarInsn(ASTORE, out);
        // Each argument is written in declaration order, with the stream below the value as
        // marshal expects; the tie reads them back in the same order.
        for (int i = 0; i < params.length; i++) {
            mv.visitVarInsn(ALOAD, out);
            load(mv, params[i], slots[i]);
            marshal(mv, args[i]);
        }
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, out);
        invoke(mv, Constants._ObjectImpl___invoke);
        mv.visitTypeInsn(CHECKCAST, INPUT_2_3);
        mv.visitVarInsn(ASTORE, in);
        if (ret != void.class) {
            mv.visitVarInsn(ALOAD, in);
            unmarshal(mv, m.getReturnType());
            store(mv, ret, result);
        }
        mv.visitLabel(tryEnd);
        mv.visitJumpInsn(GOTO, normal);

        // a declared exception comes back as its id followed by the exception
        mv.visitLabel(appEx);
        // The ApplicationException carries the reply stream, positioned at the exception, and the
        // exception's repository id.
        mv.visitVarInsn(ASTORE, ex);
        mv.visitVarInsn(ALOAD, ex);
        invoke(mv, Constants._ApplicationException__getInputStream);
        mv.visitTypeInsn(CHECKCAST, INPUT_2_3);
        mv.visitVarInsn(ASTORE, in);
        mv.visitVarInsn(ALOAD, ex);
        invoke(mv, Constants._ApplicationException__getId);
        mv.visitVarInsn(ASTORE, id);
        // The id is compared with each declared user exception's id in turn; the first equal one
        // is read and thrown.
        for (int i = 0; i < userEx.length; i++) {
            CompoundType e = userEx[i];
            Label nextEx = new Label();
            mv.visitVarInsn(ALOAD, id);
            pushExceptionId(mv, e);
            invoke(mv, Constants._String__equals);
            mv.visitJumpInsn(IFEQ, nextEx);
            if (isIDLUserException(e)) {
                mv.visitVarInsn(ALOAD, in);
                // An IDL user exception's Helper reads the whole exception, id included.
                mv.visitMethodInsn(INVOKESTATIC, helper(e), "read",
                                   "(Lorg/omg/CORBA/portable/InputStream;)" + descriptor(e.getClassDef()));
            } else {
                mv.visitVarInsn(ALOAD, in);
                // For other exceptions the tie wrote the id again ahead of the value, so it is
                // read and dropped before read_value.
                invoke(mv, Constants._InputStream__read_string);
                mv.visitInsn(POP);
                mv.visitVarInsn(ALOAD, in);
                pushClass(mv, e.getClassDef());
                invoke(mv, Constants._InputStream__read_value);
                mv.visitTypeInsn(CHECKCAST, internal(e.getClassDef()));
            }
            mv.visitInsn(ATHROW);
            mv.visitLabel(nextEx);
        }
        // An id that matches no declared exception becomes an UnexpectedException carrying that
        // id.
        mv.visitTypeInsn(NEW, internal(Constants.java_rmi_UnexpectedException));
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, id);
        mv.visitMethodInsn(INVOKESPECIAL, internal(Constants.java_rmi_UnexpectedException), "<init>",
                           "(Ljava/lang/String;)V");
        mv.visitInsn(ATHROW);
        mv.visitLabel(appExEnd);

        // a remarshal request sends it again through this method; the ORB keeps the invocation
        // open for the retry, so this reply is released only after it
        mv.visitLabel(remarshal);
        // The RemarshalException itself is dropped; the recursive call repeats the whole stub
        // method, local check included, with the original arguments.
        mv.visitInsn(POP);
        mv.visitVarInsn(ALOAD, 0);
        for (int i = 0; i < params.length; i++) {
            load(mv, params[i], slots[i]);
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, className, def.getName(), descriptor(def));
        if (ret != void.class) {
            store(mv, ret, result);
        }
        mv.visitLabel(remarshalEnd);
        mv.visitJumpInsn(GOTO, normal);

        // Any other throwable from the remote try is kept in thrown while the reply is released,
        // then rethrown unchanged.
        mv.visitLabel(release);
        mv.visitVarInsn(ASTORE, thrown);
        releaseReply(mv, in);
        mv.visitVarInsn(ALOAD, thrown);
        mv.visitInsn(ATHROW);

        mv.visitLabel(normal);
        // After a successful or retried call the reply is released before the result is returned.
        releaseReply(mv, in);
        if (ret != void.class) {
            load(mv, ret, result);
        }
        returnValue(mv, ret);

        mv.visitLabel(sysEx);
        // mapSystemException returns the RemoteException for the CORBA SystemException on the
        // stack, and that is thrown here.
        invoke(mv, Constants._Util__mapSystemException);
        mv.visitInsn(ATHROW);

        // local call: the servant gets copies of the arguments, the caller copies of the result
        mv.visitLabel(local);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(op);
        pushClass(mv, def.getDeclaringClass());
        // _servant_preinvoke takes the operation name and the interface declaring the method; a
        // null result sends control back to start, which checks isLocal again.
        invoke(mv, Constants._ObjectImpl___servant_preinvoke);
        mv.visitVarInsn(ASTORE, so);
        mv.visitVarInsn(ALOAD, so);
        mv.visitJumpInsn(IFNULL, start);
        mv.visitLabel(localStart);
        // Arguments are copied before the servant sees them, so it cannot change the caller's
        // objects; primitive parameters are passed as they are.
        copyArguments(mv, params, slots, copies);
        mv.visitVarInsn(ALOAD, so);
        mv.visitFieldInsn(GETFIELD, internal(Constants.CORBA_portable_ServantObject), "servant",
                          "Ljava/lang/Object;");
        // The servant is cast to the declaring type, and invoke() picks INVOKEINTERFACE when that
        // type is an interface.
        mv.visitTypeInsn(CHECKCAST, internal(def.getDeclaringClass()));
        for (int i = 0; i < params.length; i++) {
            load(mv, params[i], slots[i]);
        }
        invoke(mv, def);
        if (ret != void.class) {
            if (!ret.isPrimitive()) {
                // A returned object is copied too, so the caller gets no reference into the
                // servant's objects.
                copy(mv, ret);
            }
            store(mv, ret, result);
        }
        mv.visitLabel(localEnd);
        servantPostinvoke(mv, so);
        if (ret != void.class) {
            load(mv, ret, result);
        }
        returnValue(mv, ret);

        mv.visitLabel(localEx);
        // The thrown object is copied, then tested against the user exceptions in sorted order;
        // the copy is what reaches the caller.
        copy(mv, Throwable.class);
        mv.visitVarInsn(ASTORE, ex);
        for (int i = 0; i < userEx.length; i++) {
            Label nextEx = new Label();
            String name = internal(userEx[i].getClassDef());
            mv.visitVarInsn(ALOAD, ex);
            mv.visitTypeInsn(INSTANCEOF, name);
            mv.visitJumpInsn(IFEQ, nextEx);
            mv.visitVarInsn(ALOAD, ex);
            mv.visitTypeInsn(CHECKCAST, name);
            mv.visitInsn(ATHROW);
            mv.visitLabel(nextEx);
        }
        // Anything that is not a declared user exception goes through Util.wrapException, and the
        // exception it returns is thrown.
        mv.visitVarInsn(ALOAD, ex);
        invoke(mv, Constants._Util__wrapException);
        mv.visitInsn(ATHROW);
        mv.visitLabel(localExEnd);

        mv.visitLabel(postinvoke);
        // Holds the throwable from the exception path while the servant is released, then rethrows
        // it.
        mv.visitVarInsn(ASTORE, thrown);
        servantPostinvoke(mv, so);
        mv.visitVarInsn(ALOAD, thrown);
        mv.visitInsn(ATHROW);
        end(mv);
    }

    /**
     * Replaces the object arguments with copies; several are copied together so that objects
     * shared between them stay shared.
     */
    private void copyArguments(MethodVisitor mv, Class[] params, int[] slots, int copies) {
        // Indexes of the reference parameters; primitives need no copy.
        List<Integer> objects = new ArrayList<Integer>();
        for (int i = 0; i < params.length; i++) {
            if (!params[i].isPrimitive()) {
                objects.add(i);
            }
        }
        // With one object copyObject is enough; with none nothing is emitted.
        if (objects.size() == 1) {
            int i = objects.get(0);
            mv.visitVarInsn(ALOAD, slots[i]);
            copy(mv, params[i]);
            mv.visitVarInsn(ASTORE, slots[i]);
        } else if (objects.size() > 1) {
            // Several objects go into one Object[] for copyObjects, so objects shared between
            // arguments stay shared. For (String a, int n, List b) the array is {a, b}; copies[0]
            // goes back to a's slot and copies[1] to b's.
            push(mv, objects.size());
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
            for (int j = 0; j < objects.size(); j++) {
                mv.visitInsn(DUP);
                push(mv, j);
                mv.visitVarInsn(ALOAD, slots[objects.get(j)]);
                mv.visitInsn(AASTORE);
            }
            mv.visitVarInsn(ALOAD, 0);
            invoke(mv, Constants._ObjectImpl___orb);
            invoke(mv, Constants._Util__copyObjects);
            mv.visitVarInsn(ASTORE, copies);
            for (int j = 0; j < objects.size(); j++) {
                int i = objects.get(j);
                mv.visitVarInsn(ALOAD, copies);
                push(mv, j);
                mv.visitInsn(AALOAD);
                // The copies come back as Object, so each is cast to its parameter type before it
                // replaces the original in its slot.
                checkcast(mv, params[i]);
                mv.visitVarInsn(ASTORE, slots[i]);
            }
        }
    }

    /** Replaces the object on the stack with a copy made through this stub's ORB. */
    private static void copy(MethodVisitor mv, Class type) {
        mv.visitVarInsn(ALOAD, 0);
        invoke(mv, Constants._ObjectImpl___orb);
        // Util.copyObject(obj, orb), with the object already on the stack below the ORB.
        invoke(mv, Constants._Util__copyObject);
        checkcast(mv, type);
    }

    private static void releaseReply(MethodVisitor mv, int in) {
        mv.visitVarInsn(ALOAD, 0);
        // Passes the reply stream to _releaseReply, null when no reply was read.
        mv.visitVarInsn(ALOAD, in);
        invoke(mv, Constants._ObjectImpl___releaseReply);
    }

    private static void servantPostinvoke(MethodVisitor mv, int so) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, so);
        invoke(mv, Constants._ObjectImpl___servant_postinvoke);
    }

    //
    // Tie
    //

    private byte[] tie() {
        Class impl = type.getClassDef();
        // The tie extends the POA Servant and implements javax.rmi.CORBA.Tie; target is typed as
        // the implementation class so each operation can call its methods directly.
        cw.visit(V1_5, ACC_PUBLIC | ACC_SUPER, className, null, SERVANT,
                 new String[] { internal(Constants.javax_rmi_CORBA_Tie) });
        cw.visitField(ACC_PRIVATE, "target", descriptor(impl), null, null).visitEnd();
        List<String> ids = new ArrayList<String>();
        addRemoteIds(type.getInterfaces(), ids);
        typeIds(ids);
        // Calls Servant's no-arg constructor; the target is set later through setTarget.
        constructor(SERVANT);

        // _all_interfaces ignores the POA and the object id and returns the static ids.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "_all_interfaces",
                                          "(Lorg/omg/PortableServer/POA;[B)[Ljava/lang/String;", null, null);
        mv.visitCode();
        mv.visitFieldInsn(GETSTATIC, className, "_type_ids", "[Ljava/lang/String;");
        mv.visitInsn(ARETURN);
        end(mv);

        RemoteMethod[] methods = type.getMethods();
        // _invoke dispatches by index into this same array, so op$i must be generated from
        // methods[i].
        invokeMethod(methods);
        for (int i = 0; i < methods.length; i++) {
            tieOperation(methods[i], i);
        }
        tieMethods(impl);
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** _invoke: the operation's own method writes the reply; other errors become UNKNOWN. */
    private void invokeMethod(RemoteMethod[] methods) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "_invoke",
            "(Ljava/lang/String;Lorg/omg/CORBA/portable/InputStream;"
            + "Lorg/omg/CORBA/portable/ResponseHandler;)Lorg/omg/CORBA/portable/OutputStream;",
            null, new String[] { internal(Constants.CORBA_SystemException) });
        mv.visitCode();
        Label start = new Label(), end = new Label(), sysEx = new Label(), other = new Label();
        // The SystemException entry comes first, so such exceptions, including the BAD_OPERATION
        // for an unknown name, are rethrown unchanged instead of being wrapped.
        mv.visitTryCatchBlock(start, end, sysEx, internal(Constants.CORBA_SystemException));
        mv.visitTryCatchBlock(start, end, other, "java/lang/Throwable");
        mv.visitLabel(start);
        // The operation name is compared with each IDL name using String.equals; the first match
        // calls its op$ method and returns the reply stream it built.
        for (int i = 0; i < methods.length; i++) {
            Label nextOp = new Label();
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(methods[i].getIDLName());
            invoke(mv, Constants._String__equals);
            mv.visitJumpInsn(IFEQ, nextOp);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitTypeInsn(CHECKCAST, INPUT_2_3);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitMethodInsn(INVOKESPECIAL, className, "op$" + i, OP_DESC);
            mv.visitInsn(ARETURN);
            mv.visitLabel(nextOp);
        }
        // No operation name matched.
        newThrow(mv, Constants.CORBA_BAD_OPERATION, null);
        mv.visitLabel(end);
        mv.visitLabel(sysEx);
        mv.visitInsn(ATHROW);
        mv.visitLabel(other);
        // Slot 4 follows this, the name, the stream and the handler; any throwable that is not a
        // SystemException is wrapped in an UnknownException.
        mv.visitVarInsn(ASTORE, 4);
        mv.visitTypeInsn(NEW, internal(Constants.CORBA_portable_UnknownException));
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 4);
        mv.visitMethodInsn(INVOKESPECIAL, internal(Constants.CORBA_portable_UnknownException), "<init>",
                           "(Ljava/lang/Throwable;)V");
        mv.visitInsn(ATHROW);
        end(mv);
    }

    /** One operation: read the arguments, call the target, write the result or the exception. */
    private void tieOperation(RemoteMethod m, int index) {
        Method def = m.getMethodDef();
        Class[] params = def.getParameterTypes();
        Type[] args = m.getArguments();
        Class ret = def.getReturnType();
        CompoundType[] userEx = userExceptions(m.getExceptions());

        // Private, so _invoke calls it with INVOKESPECIAL.
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE, "op$" + index, OP_DESC, null, null);
        mv.visitCode();
        int[] slots = new int[params.length];
        // Slots 0 to 2 hold this, the input stream and the response handler, so parameters start
        // at 3, a long or double taking two slots.
        int next = 3;
        for (int i = 0; i < params.length; i++) {
            slots[i] = next;
            next += size(params[i]);
        }
        int out = next++, ex = next++;
        // result comes last because it may take two slots.
        int result = next;

        Label start = new Label(), end = new Label(), normal = new Label();
        Label[] handlers = new Label[userEx.length];
        // One handler per user exception, visited in sorted order so a subclass handler comes
        // before its superclass's.
        for (int i = 0; i < userEx.length; i++) {
            handlers[i] = new Label();
            mv.visitTryCatchBlock(start, end, handlers[i], internal(userEx[i].getClassDef()));
        }
        // Arguments are read before the try range, so a failure while reading is not treated as a
        // user exception and reaches _invoke's handlers instead.
        for (int i = 0; i < params.length; i++) {
            mv.visitVarInsn(ALOAD, 1);
            unmarshal(mv, args[i]);
            store(mv, params[i], slots[i]);
        }
        mv.visitLabel(start);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, className, "target", descriptor(type.getClassDef()));
        for (int i = 0; i < params.length; i++) {
            load(mv, params[i], slots[i]);
        }
        // The target is called with INVOKEVIRTUAL on the implementation class, not through the
        // interface.
        mv.visitMethodInsn(INVOKEVIRTUAL, internal(type.getClassDef()), def.getName(), descriptor(def));
        if (ret != void.class) {
            store(mv, ret, result);
        }
        mv.visitLabel(end);
        mv.visitJumpInsn(GOTO, normal);

        // Each handler builds an exception reply in the form the stub's appEx block reads back.
        for (int i = 0; i < userEx.length; i++) {
            CompoundType e = userEx[i];
            mv.visitLabel(handlers[i]);
            mv.visitVarInsn(ASTORE, ex);
            mv.visitVarInsn(ALOAD, 2);
            invoke(mv, Constants._ResponseHandler__createExceptionReply);
            mv.visitTypeInsn(CHECKCAST, OUTPUT_2_3);
            mv.visitVarInsn(ASTORE, out);
            if (isIDLUserException(e)) {
                mv.visitVarInsn(ALOAD, out);
                mv.visitVarInsn(ALOAD, ex);
                mv.visitMethodInsn(INVOKESTATIC, helper(e), "write", "(Lorg/omg/CORBA/portable/OutputStream;"
                                   + descriptor(e.getClassDef()) + ")V");
            } else {
                mv.visitVarInsn(ALOAD, out);
                // The repository id goes ahead of the value; the stub reads and drops it after
                // matching the ApplicationException id.
                mv.visitLdcInsn(IDLNames.getRepositoryID(e.getIDLExceptionName()));
                invoke(mv, Constants._OutputStream__write_string);
                mv.visitVarInsn(ALOAD, out);
                mv.visitVarInsn(ALOAD, ex);
                pushClass(mv, e.getClassDef());
                invoke(mv, Constants._OutputStream__write_value);
            }
            mv.visitVarInsn(ALOAD, out);
            mv.visitInsn(ARETURN);
        }

        // Normal completion: a plain reply holding the marshalled result, or nothing for void.
        mv.visitLabel(normal);
        mv.visitVarInsn(ALOAD, 2);
        invoke(mv, Constants._ResponseHandler__createReply);
        mv.visitTypeInsn(CHECKCAST, OUTPUT_2_3);
        mv.visitVarInsn(ASTORE, out);
        if (ret != void.class) {
            mv.visitVarInsn(ALOAD, out);
            load(mv, ret, result);
            marshal(mv, m.getReturnType());
        }
        mv.visitVarInsn(ALOAD, out);
        mv.visitInsn(ARETURN);
        end(mv);
    }

    /** The Tie methods besides _invoke. */
    private void tieMethods(Class impl) {
        String targetDesc = descriptor(impl);

        // deactivate(): the POA errors of an inactive servant are ignored
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "deactivate", "()V", null, null);
        mv.visitCode();
        Label start = new Label(), end = new Label(), ignore = new Label();
        mv.visitTryCatchBlock(start, end, ignore, "org/omg/PortableServer/POAPackage/WrongPolicy");
        mv.visitTryCatchBlock(start, end, ignore, "org/omg/PortableServer/POAPackage/ObjectNotActive");
        mv.visitTryCatchBlock(start, end, ignore, "org/omg/PortableServer/POAPackage/ServantNotActive");
        mv.visitLabel(start);
        // Calls _poa().deactivate_object(_poa().servant_to_id(this)); the first _poa() result
        // stays on the stack as the receiver while the second computes the id.
        mv.visitVarInsn(ALOAD, 0);
        invoke(mv, Constants._Servant___poa);
        mv.visitVarInsn(ALOAD, 0);
        invoke(mv, Constants._Servant___poa);
        mv.visitVarInsn(ALOAD, 0);
        invoke(mv, Constants._POAOperations__servant_to_id);
        invoke(mv, Constants._POAOperations__deactivate_object);
        mv.visitLabel(end);
        mv.visitInsn(RETURN);
        // The three listed POA exceptions are popped and the method returns normally; other
        // exceptions propagate.
        mv.visitLabel(ignore);
        mv.visitInsn(POP);
        mv.visitInsn(RETURN);
        end(mv);

        mv = cw.visitMethod(ACC_PUBLIC, "getTarget", "()Ljava/rmi/Remote;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, className, "target", targetDesc);
        mv.visitInsn(ARETURN);
        end(mv);

        mv = cw.visitMethod(ACC_PUBLIC, "setTarget", "(Ljava/rmi/Remote;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        // A Remote that is not an instance of the implementation class fails here with
        // ClassCastException.
        mv.visitTypeInsn(CHECKCAST, internal(impl));
        mv.visitFieldInsn(PUTFIELD, className, "target", targetDesc);
        mv.visitInsn(RETURN);
        end(mv);

        mv = cw.visitMethod(ACC_PUBLIC, "orb", "()Lorg/omg/CORBA/ORB;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        invoke(mv, Constants._Servant___orb);
        mv.visitInsn(ARETURN);
        end(mv);

        // orb(ORB): a POA servant needs a CORBA 2.3 ORB
        mv = cw.visitMethod(ACC_PUBLIC, "orb", "(Lorg/omg/CORBA/ORB;)V", null, null);
        mv.visitCode();
        start = new Label();
        end = new Label();
        Label wrongOrb = new Label();
        // The handler covers both the cast and set_delegate, so a ClassCastException from either
        // becomes BAD_PARAM with the message below.
        mv.visitTryCatchBlock(start, end, wrongOrb, "java/lang/ClassCastException");
        mv.visitLabel(start);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, internal(Constants.CORBA_2_3_ORB));
        mv.visitVarInsn(ALOAD, 0);
        invoke(mv, Constants._ORB_2_3__set_delegate);
        mv.visitLabel(end);
        mv.visitInsn(RETURN);
        mv.visitLabel(wrongOrb);
        mv.visitInsn(POP);
        newThrow(mv, Constants.CORBA_BAD_PARAM, "POA Servant requires an instance of org.omg.CORBA_2_3.ORB");
        end(mv);

        mv = cw.visitMethod(ACC_PUBLIC, "thisObject", "()Lorg/omg/CORBA/Object;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        invoke(mv, Constants._Servant___this_object);
        mv.visitInsn(ARETURN);
        end(mv);
    }

    //
    // Marshalling
    //

    /** Writes the value on the stack to the stream below it. */
    private static void marshal(MethodVisitor mv, Type t) {
        // On entry the stack holds the stream, then the value; the write call consumes both.
        Class c = t.getClassDef();
        if (t.isPrimitive()) {
            invoke(mv, writePrimitive(c));
        } else if (isValuePassingOptimization(t)) {
            checkcast(mv, Serializable.class);
            invoke(mv, Constants._Util__writeValueOpt);
        } else {
            switch (t.getTypeCode()) {
            case Constants.TYPE_ANY:
                invoke(mv, Constants._Util__writeAny);
                break;
            case Constants.TYPE_CORBA_OBJECT:
                invoke(mv, Constants._OutputStream__write_Object);
                break;
            case Constants.TYPE_JAVA_RMI_REMOTE:
            case Constants.TYPE_REMOTE:
                invoke(mv, Constants._Util__writeRemoteObject);
                break;
            case Constants.TYPE_ABSTRACT:
                invoke(mv, Constants._Util__writeAbstractObject);
                break;
            default:
                // strings, values, arrays and other classes are written as values
                if (!Serializable.class.isAssignableFrom(c)) {
                    checkcast(mv, Serializable.class);
                }
                // The class literal tells write_value which value type is expected.
                pushClass(mv, c);
                invoke(mv, Constants._OutputStream__write_value);
            }
        }
    }

    /** Reads a value of the type from the stream on the stack. */
    private static void unmarshal(MethodVisitor mv, Type t) {
        // The stream is on the stack; the value read replaces it, cast to the declared type for
        // reference types.
        Class c = t.getClassDef();
        if (t.isPrimitive()) {
            invoke(mv, readPrimitive(c));
        } else if (isValuePassingOptimization(t)) {
            invoke(mv, Constants._Util__readValueOpt);
            checkcast(mv, c);
        } else {
            switch (t.getTypeCode()) {
            case Constants.TYPE_ANY:
                invoke(mv, Constants._Util__readAny);
                break;
            case Constants.TYPE_CORBA_OBJECT:
                // A plain org.omg.CORBA.Object is read as it is; a subtype passes its class to
                // read_Object.
                if (c == Constants.CORBA_Object) {
                    invoke(mv, Constants._InputStream__read_Object);
                } else {
                    pushClass(mv, c);
                    invoke(mv, Constants._InputStream__read_Object_Class);
                }
                break;
            case Constants.TYPE_JAVA_RMI_REMOTE:
                invoke(mv, Constants._InputStream__read_Object);
                pushClass(mv, c);
                // The reference is read untyped and narrowed with PortableRemoteObject.narrow to
                // the declared class.
                invoke(mv, Constants._PortableRemoteObject__narrow);
                break;
            case Constants.TYPE_REMOTE:
                pushClass(mv, c);
                invoke(mv, Constants._InputStream__read_Object_Class);
                break;
            case Constants.TYPE_ABSTRACT:
                invoke(mv, Constants._InputStream__read_abstract_interface);
                break;
            default:
                pushClass(mv, c);
                invoke(mv, Constants._InputStream__read_value);
            }
            // checkcast skips Object, so an Object-typed value gets no cast.
            checkcast(mv, c);
        }
    }

    private static boolean isValuePassingOptimization(Type t) {
        return t instanceof CompoundType && ((CompoundType)t).isValuePassingOptimization();
    }

    /**
     * int maps to IDL long, long to long long, char to wchar and byte to octet; double is the
     * remaining case, and marshal is never called for void.
     */
    private static Method writePrimitive(Class c) {
        if (c == boolean.class)
            return Constants._OutputStream__write_boolean;
        if (c == byte.class)
            return Constants._OutputStream__write_octet;
        if (c == char.class)
            return Constants._OutputStream__write_wchar;
        if (c == short.class)
            return Constants._OutputStream__write_short;
        if (c == int.class)
            return Constants._OutputStream__write_long;
        if (c == long.class)
            return Constants._OutputStream__write_longlong;
        if (c == float.class)
            return Constants._OutputStream__write_float;
        return Constants._OutputStream__write_double;
    }

    /**
     * Mirrors writePrimitive, so each value is read with the type it was written with.
     */
    private static Method readPrimitive(Class c) {
        if (c == boolean.class)
            return Constants._InputStream__read_boolean;
        if (c == byte.class)
            return Constants._InputStream__read_octet;
        if (c == char.class)
            return Constants._InputStream__read_wchar;
        if (c == short.class)
            return Constants._InputStream__read_short;
        if (c == int.class)
            return Constants._InputStream__read_long;
        if (c == long.class)
            return Constants._InputStream__read_longlong;
        if (c == float.class)
            return Constants._InputStream__read_float;
        return Constants._InputStream__read_double;
    }

    //
    // Exceptions and ids
    //

    /**
     * The declared exceptions a call returns as user exceptions: the checked ones that are not
     * RemoteExceptions. A tie catches those of the interface method, so that the ids it writes
     * are the ones the stub knows; an implementation that declares narrower ones throws
     * subclasses of them.
     */
    private static CompoundType[] userExceptions(CompoundType[] declared) {
        // Only checked exceptions that are neither RemoteExceptions nor CORBA user exceptions are
        // kept.
        List<CompoundType> list = new ArrayList<CompoundType>();
        for (int i = 0; i < declared.length; i++) {
            CompoundType e = declared[i];
            if (e.isCheckedException() && !e.isRemoteExceptionOrSubclass() && !e.isCORBAUserException()) {
                list.add(e);
            }
        }
        CompoundType[] result = list.toArray(new CompoundType[list.size()]);
        // Sorted with EXCEPTION_ORDER, which the stub's instanceof chain and the tie's handler
        // table both depend on.
        Arrays.sort(result, EXCEPTION_ORDER);
        return result;
    }

    /**
     * Counts superclasses: Object gives 0, Exception 2, IOException 3.
     */
    private static int depth(Class c) {
        int depth = 0;
        while ((c = c.getSuperclass()) != null) {
            depth++;
        }
        return depth;
    }

    /** An exception generated from IDL, which its Helper class reads and writes. */
    private static boolean isIDLUserException(CompoundType e) {
        return e.isIDLEntityException() && !e.isCORBAUserException();
    }

    private static String helper(CompoundType e) {
        // The Helper class sits beside the exception class: a/b/Foo gives a/b/FooHelper.
        return internal(e.getClassDef()) + "Helper";
    }

    private static void pushExceptionId(MethodVisitor mv, CompoundType e) {
        // Pushes the id compared with ApplicationException.getId(): the Helper's id() for an IDL
        // exception, otherwise the same literal the tie writes ahead of the value.
        if (isIDLUserException(e)) {
            mv.visitMethodInsn(INVOKESTATIC, helper(e), "id", "()Ljava/lang/String;");
        } else {
            mv.visitLdcInsn(IDLNames.getRepositoryID(e.getIDLExceptionName()));
        }
    }

    /** Adds the ids of the remote interfaces, each before those it extends. */
    private static void addRemoteIds(CompoundType[] interfaces, List<String> ids) {
        // Adds the remote interfaces of this level first, then recurses into each one's parents,
        // skipping ids already present. For X extending A and B, with A extending C, the stub's
        // list becomes X, A, B, C.
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].isType(Constants.TYPE_REMOTE)
                && !ids.contains(interfaces[i].getRepositoryID())) {
                ids.add(interfaces[i].getRepositoryID());
            }
        }
        for (int i = 0; i < interfaces.length; i++) {
            addRemoteIds(interfaces[i].getInterfaces(), ids);
        }
    }

    //
    // Class file helpers
    //

    /** The static _type_ids array and its initializer. */
    private void typeIds(List<String> ids) {
        // Static and final, so all instances of a generated class share the one array that
        // <clinit> builds.
        cw.visitField(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, "_type_ids", "[Ljava/lang/String;", null, null)
            .visitEnd();
        MethodVisitor mv = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        mv.visitCode();
        // Creates new String[n] and stores each id at its index before assigning the field.
        push(mv, ids.size());
        mv.visitTypeInsn(ANEWARRAY, "java/lang/String");
        for (int i = 0; i < ids.size(); i++) {
            mv.visitInsn(DUP);
            push(mv, i);
            mv.visitLdcInsn(ids.get(i));
            mv.visitInsn(AASTORE);
        }
        mv.visitFieldInsn(PUTSTATIC, className, "_type_ids", "[Ljava/lang/String;");
        mv.visitInsn(RETURN);
        end(mv);
    }

    private void constructor(String superName) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        // Calls the superclass's no-arg constructor, which is Stub for a stub and Servant for a
        // tie.
        mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V");
        mv.visitInsn(RETURN);
        end(mv);
    }

    private static void end(MethodVisitor mv) {
        // The zeros are placeholders that COMPUTE_MAXS replaces with computed values.
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private static void newThrow(MethodVisitor mv, Class exception, String message) {
        mv.visitTypeInsn(NEW, internal(exception));
        mv.visitInsn(DUP);
        // A null message selects the no-arg constructor, any other the String one.
        if (message == null) {
            mv.visitMethodInsn(INVOKESPECIAL, internal(exception), "<init>", "()V");
        } else {
            mv.visitLdcInsn(message);
            mv.visitMethodInsn(INVOKESPECIAL, internal(exception), "<init>", "(Ljava/lang/String;)V");
        }
        mv.visitInsn(ATHROW);
    }

    private static void invoke(MethodVisitor mv, Method m) {
        Class owner = m.getDeclaringClass();
        // Static methods use INVOKESTATIC, methods declared in interfaces INVOKEINTERFACE, and all
        // others INVOKEVIRTUAL.
        int opcode = Modifier.isStatic(m.getModifiers()) ? INVOKESTATIC
            : owner.isInterface() ? INVOKEINTERFACE : INVOKEVIRTUAL;
        mv.visitMethodInsn(opcode, internal(owner), m.getName(), descriptor(m));
    }

    private static void load(MethodVisitor mv, Class type, int slot) {
        // ASM adapts ILOAD to the type: LLOAD for long, DLOAD for double, ALOAD for references.
        mv.visitVarInsn(asmType(type).getOpcode(ILOAD), slot);
    }

    private static void store(MethodVisitor mv, Class type, int slot) {
        mv.visitVarInsn(asmType(type).getOpcode(ISTORE), slot);
    }

    private static void returnValue(MethodVisitor mv, Class type) {
        mv.visitInsn(type == void.class ? RETURN : asmType(type).getOpcode(IRETURN));
    }

    private static void checkcast(MethodVisitor mv, Class type) {
        if (type != Object.class) {
            mv.visitTypeInsn(CHECKCAST, internal(type));
        }
    }

    private static void pushClass(MethodVisitor mv, Class type) {
        // An ldc of a class constant, which class file version 49 allows; both generated classes
        // declare V1_5.
        mv.visitLdcInsn(asmType(type));
    }

    private static void push(MethodVisitor mv, int value) {
        // Callers pass only non-negative counts and indices: 3 gives ICONST_3, 100 gives BIPUSH
        // and 200 gives SIPUSH.
        if (value <= 5) {
            mv.visitInsn(ICONST_0 + value);
        } else {
            mv.visitIntInsn(value <= Byte.MAX_VALUE ? BIPUSH : SIPUSH, value);
        }
    }

    private static int size(Class type) {
        // Slot count: 2 for long and double, 1 for other types, 0 for void.
        return type == void.class ? 0 : asmType(type).getSize();
    }

    private static com.fensalor.org.objectweb.asm.Type asmType(Class type) {
        return com.fensalor.org.objectweb.asm.Type.getType(type);
    }

    private static String internal(Class type) {
        return com.fensalor.org.objectweb.asm.Type.getInternalName(type);
    }

    private static String descriptor(Class type) {
        return com.fensalor.org.objectweb.asm.Type.getDescriptor(type);
    }

    private static String descriptor(Method m) {
        return com.fensalor.org.objectweb.asm.Type.getMethodDescriptor(m);
    }

    /**
     * Internal names for the throws clause of a stub method, taken from the interface method's
     * exception types.
     */
    private static String[] internalNames(Class[] types) {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = internal(types[i]);
        }
        return names;
    }
}
