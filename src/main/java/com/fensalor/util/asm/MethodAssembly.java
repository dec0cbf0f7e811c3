/*
 * Turns one call per JVM instruction into calls on an ASM MethodVisitor, converting classes,
 * reflection members and dotted names into the internal names and descriptors ASM needs.
 * ClassAssembly creates it; the caller then emits instructions in program order, binds labels with
 * label or mark, declares try-catch ranges, and finishes with end. No operand stack state is kept
 * here, so each call must leave the stack as the next instruction expects.
 */
package com.fensalor.util.asm;

import com.fensalor.org.objectweb.asm.MethodVisitor;
import com.fensalor.org.objectweb.asm.Type;
import com.fensalor.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Fluent writer of one method body; each instruction method returns this. Class operands are
 * given as classes, owners of fields and methods also as class names (dots or slashes).
 */
public class MethodAssembly implements Opcodes {

    private final MethodVisitor mv;
    /**
     * False for abstract methods; decides whether visitCode and visitMaxs are sent.
     */
    private final boolean hasCode;

    MethodAssembly(MethodVisitor mv, boolean hasCode) {
        this.mv = mv;
        this.hasCode = hasCode;
        // visitCode must come before any instruction, so it is sent at construction.
        if (hasCode)
            mv.visitCode();
    }

    /**
     * A null argument array means no parameters; e.g. int and {String} give
     * "(Ljava/lang/String;)I".
     */
    static String descriptor(Class returnType, Class[] argTypes) {
        Type[] args = new Type[argTypes == null ? 0 : argTypes.length];
        for (int i = 0; i < args.length; i++)
            args[i] = Type.getType(argTypes[i]);
        return Type.getMethodDescriptor(Type.getType(returnType), args);
    }

    /**
     * e.g. "java.lang.String" becomes "java/lang/String"; names already using slashes pass through
     * unchanged.
     */
    private static String internal(String className) {
        return className.replace('.', '/');
    }

    private MethodAssembly insn(int opcode) {
        mv.visitInsn(opcode);
        return this;
    }

    /**
     * Local 0 holds this in instance methods.
     */
    public MethodAssembly THIS() { return ALOAD(0); }

    public MethodAssembly ALOAD(int index) {
        mv.visitVarInsn(ALOAD, index);
        return this;
    }

    /** Loads a local of the given type. */
    public MethodAssembly XLOAD(int index, Class type) {
        // getOpcode adapts ILOAD to the type: LLOAD for long, DLOAD for double, ALOAD for
        // references, ILOAD for int-like types; long and double take two slots (see
        // AsmType.getSize).
        mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), index);
        return this;
    }

    /** Stores into a local of the given type. */
    public MethodAssembly XSTORE(int index, Class type) {
        // Same adaptation for stores, e.g. double gives DSTORE.
        mv.visitVarInsn(Type.getType(type).getOpcode(ISTORE), index);
        return this;
    }

    public MethodAssembly DUP() { return insn(DUP); }
    public MethodAssembly POP() { return insn(POP); }
    public MethodAssembly ACONST_NULL() { return insn(ACONST_NULL); }
    public MethodAssembly AASTORE() { return insn(AASTORE); }
    public MethodAssembly ATHROW() { return insn(ATHROW); }
    public MethodAssembly RETURN() { return insn(RETURN); }
    public MethodAssembly ARETURN() { return insn(ARETURN); }

    /** Returns a value of the given type; void gives a plain return. */
    public MethodAssembly XRETURN(Class type) {
        return insn(Type.getType(type).getOpcode(IRETURN));
    }

    public MethodAssembly PUSH(int value) {
        // Picks the shortest form: -1..5 as ICONST_0 + value, so -1 lands on ICONST_M1; the byte
        // range as BIPUSH; the short range as SIPUSH; otherwise an int constant by LDC. For
        // example, 100 gives BIPUSH, 1000 gives SIPUSH and 40000 gives LDC.
        if (value >= -1 && value <= 5)
            mv.visitInsn(ICONST_0 + value);
        else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
            mv.visitIntInsn(BIPUSH, value);
        else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
            mv.visitIntInsn(SIPUSH, value);
        else
            mv.visitLdcInsn(Integer.valueOf(value));
        return this;
    }

    /** Pushes the default value of the type: 0, 0L, 0.0f, 0.0 or null. */
    public MethodAssembly PUSH_DEFAULT(Class type) {
        if (!type.isPrimitive())
            return insn(ACONST_NULL);
        // boolean, byte, char, short and int all use ICONST_0.
        return insn(type == long.class ? LCONST_0 : type == float.class ? FCONST_0
                    : type == double.class ? DCONST_0 : ICONST_0);
    }

    public MethodAssembly LDC(String value) {
        mv.visitLdcInsn(value);
        return this;
    }

    /** Pushes a class object; primitive classes come from the wrapper's TYPE field. */
    public MethodAssembly LDC(Class type) {
        // ldc cannot load a primitive class, so the wrapper's static TYPE field is read instead;
        // class constants in ldc need class version 49, which ClassAssembly writes.
        if (type.isPrimitive()) {
            mv.visitFieldInsn(GETSTATIC, Type.getInternalName(Utils.getWrapperClass(type)), "TYPE",
                              "Ljava/lang/Class;");
        } else {
            mv.visitLdcInsn(Type.getType(type));
        }
        return this;
    }

    public MethodAssembly NEW(Class type) {
        mv.visitTypeInsn(NEW, Type.getInternalName(type));
        return this;
    }

    public MethodAssembly ANEWARRAY(Class type) {
        mv.visitTypeInsn(ANEWARRAY, Type.getInternalName(type));
        return this;
    }

    public MethodAssembly CHECKCAST(Class type) {
        mv.visitTypeInsn(CHECKCAST, Type.getInternalName(type));
        return this;
    }

    public MethodAssembly GETFIELD(String owner, String name, Class type) {
        mv.visitFieldInsn(GETFIELD, internal(owner), name, Type.getDescriptor(type));
        return this;
    }

    public MethodAssembly PUTFIELD(String owner, String name, Class type) {
        mv.visitFieldInsn(PUTFIELD, internal(owner), name, Type.getDescriptor(type));
        return this;
    }

    public MethodAssembly GETSTATIC(String owner, String name, Class type) {
        mv.visitFieldInsn(GETSTATIC, internal(owner), name, Type.getDescriptor(type));
        return this;
    }

    public MethodAssembly PUTSTATIC(String owner, String name, Class type) {
        mv.visitFieldInsn(PUTSTATIC, internal(owner), name, Type.getDescriptor(type));
        return this;
    }

    /**
     * desc is passed unchanged, so it must already be a full method descriptor.
     */
    public MethodAssembly INVOKESPECIAL(String owner, String name, String desc) {
        mv.visitMethodInsn(INVOKESPECIAL, internal(owner), name, desc);
        return this;
    }

    public MethodAssembly INVOKEVIRTUAL(String owner, String name, Class returnType, Class[] argTypes) {
        mv.visitMethodInsn(INVOKEVIRTUAL, internal(owner), name, descriptor(returnType, argTypes));
        return this;
    }

    public MethodAssembly INVOKE(Method method) {
        return INVOKE(method.getDeclaringClass(), method);
    }

    /** Calls the method through the given owner class or interface (static, interface or virtual). */
    public MethodAssembly INVOKE(Class owner, Method method) {
        // Static methods use INVOKESTATIC whatever the owner; otherwise an interface owner needs
        // INVOKEINTERFACE. The owner may be a subtype of the declaring class, since only its name
        // and the method's descriptor are emitted.
        int opcode = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? INVOKESTATIC
                   : owner.isInterface() ? INVOKEINTERFACE : INVOKEVIRTUAL;
        mv.visitMethodInsn(opcode, Type.getInternalName(owner), method.getName(),
                           Type.getMethodDescriptor(method));
        return this;
    }

    public MethodAssembly INVOKE(Constructor ctor) {
        // Emits only the <init> call; the caller must already have emitted NEW, usually DUP, and
        // the arguments.
        mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(ctor.getDeclaringClass()), "<init>",
                           Type.getConstructorDescriptor(ctor));
        return this;
    }

    /** Creates a label bound to the current position. */
    public Label label() {
        // Suits backward jumps, e.g. the top of a loop or the start of a try range.
        Label l = new Label();
        mv.visitLabel(l);
        return l;
    }

    /** Binds a label created earlier (a forward jump target) to the current position. */
    public MethodAssembly mark(Label label) {
        mv.visitLabel(label);
        return this;
    }

    public MethodAssembly GOTO(Label label) {
        mv.visitJumpInsn(GOTO, label);
        return this;
    }

    public MethodAssembly IFNULL(Label label) {
        mv.visitJumpInsn(IFNULL, label);
        return this;
    }

    public MethodAssembly IFEQ(Label label) {
        mv.visitJumpInsn(IFEQ, label);
        return this;
    }

    public MethodAssembly TryCatchBlock(Label start, Label end, Label handler, Class type) {
        // A null type catches every throwable, as a finally handler does.
        mv.visitTryCatchBlock(start, end, handler, type == null ? null : Type.getInternalName(type));
        return this;
    }

    public void end() {
        // With the COMPUTE_MAXS writer the zeros are replaced by computed sizes; methods without
        // code take no maxs.
        if (hasCode)
            mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
