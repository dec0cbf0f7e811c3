/*
 * Builds classes at run time with ClassAssembly and MethodAssembly, defines them in a new class
 * loader and calls them through standard functional interfaces. One class divides two ints and
 * catches ArithmeticException. Another fills an Object array with two class constants, a boxed int
 * and a field value set in its constructor. AsmType.getSize is checked for the number of slots
 * each type takes.
 */
package com.fensalor.util.asm;

import static org.junit.Assert.assertEquals;

import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;

import org.junit.Test;

public class ClassAssemblyTest {

    private static final int ACC_PUBLIC = 0x0001;
    private static final int ACC_PRIVATE = 0x0002;

    /**
     * Each call makes a new loader whose parent is the test's loader, so the generated class finds
     * IntBinaryOperator, Supplier and the JDK types through it.
     */
    private static Class<?> define(String name, byte[] bytes) {
        return new ClassLoader(ClassAssemblyTest.class.getClassLoader()) {
            Class<?> def() { return defineClass(name, bytes, 0, bytes.length); }
        }.def();
    }

    /** int applyAsInt(a, b) { try { return a / b; } catch (ArithmeticException e) { return -1; } } */
    @Test
    public void methodWithTryCatchAndPrimitiveLocals() throws Exception {
        ClassAssembly cw = new ClassAssembly(ACC_PUBLIC, "gen.Divide", Object.class,
                                             new Class[] { IntBinaryOperator.class });
        // Each class needs a constructor that calls Object's: load this, invokespecial, return,
        // with end() closing the method.
        cw.newMethod(ACC_PUBLIC, "<init>", "()V", null)
          .THIS().INVOKESPECIAL("java.lang.Object", "<init>", "()V").RETURN().end();
        MethodAssembly mw = cw.newMethod(ACC_PUBLIC, "applyAsInt", int.class,
                                         new Class[] { int.class, int.class }, null);
        // label() marks the current position; start and end bound the guarded call, and handler
        // marks where the catch code begins.
        Label start = mw.label();
        mw.XLOAD(1, int.class).XLOAD(2, int.class);
        // Math.floorDiv throws ArithmeticException when dividing by zero, so 7 and 0 reach the
        // handler, while 7 and 2 give 3.
        mw.INVOKE(Math.class.getMethod("floorDiv", int.class, int.class));
        Label end = mw.label();
        mw.XRETURN(int.class);
        Label handler = mw.label();
        // The handler starts with the exception on the stack; POP drops it before -1 is pushed and
        // returned.
        mw.POP().PUSH(-1).XRETURN(int.class);
        // The try-catch entry is added after the code it covers, once all three labels are placed.
        mw.TryCatchBlock(start, end, handler, ArithmeticException.class).end();
        IntBinaryOperator op = (IntBinaryOperator) define("gen.Divide", cw.end()).newInstance();
        assertEquals(3, op.applyAsInt(7, 2));
        assertEquals(-1, op.applyAsInt(7, 0));
    }

    /** A field, a primitive class constant, boxing through a static call and a String array. */
    @Test
    public void fieldsConstantsAndArrays() throws Exception {
        ClassAssembly cw = new ClassAssembly(ACC_PUBLIC, "gen.Describe", Object.class,
                                             new Class[] { Supplier.class });
        cw.addField(ACC_PRIVATE, "s", String.class, null);
        cw.newMethod(ACC_PUBLIC, "<init>", "()V", null)
          .THIS().INVOKESPECIAL("java.lang.Object", "<init>", "()V")
          .THIS().LDC("set").PUTFIELD("gen.Describe", "s", String.class).RETURN().end();
        MethodAssembly mw = cw.newMethod(ACC_PUBLIC, "get", Object.class, new Class[0], null);
        // The 4 slots are filled in the order 0, 3, 1, 2. DUP keeps the array on the stack for
        // each AASTORE, so one reference is left for Arrays.asList. LDC(int.class) loads the
        // primitive class, and 40000 is boxed through Integer.valueOf.
        mw.PUSH(4).ANEWARRAY(Object.class)
          .DUP().PUSH(0).LDC(int.class).AASTORE()
          .DUP().PUSH(3).THIS().GETFIELD("gen.Describe", "s", String.class).AASTORE()
          .DUP().PUSH(1).LDC(String.class).AASTORE()
          .DUP().PUSH(2).PUSH(40000).INVOKE(Integer.class.getMethod("valueOf", int.class)).AASTORE()
          .INVOKE(java.util.Arrays.class.getMethod("asList", Object[].class)).ARETURN().end();
        Supplier<?> s = (Supplier<?>) define("gen.Describe", cw.end()).newInstance();
        assertEquals(java.util.Arrays.asList(int.class, String.class, 40000, "set"), s.get());
    }

    @Test
    public void sizes() {
        // long and double take two slots, a reference one, and void none.
        assertEquals(2, AsmType.getSize(long.class));
        assertEquals(2, AsmType.getSize(double.class));
        assertEquals(1, AsmType.getSize(Object.class));
        assertEquals(0, AsmType.getSize(void.class));
    }
}
