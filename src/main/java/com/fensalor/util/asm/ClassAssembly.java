/*
 * Builds one class with an ASM ClassWriter: the constructor writes the class header, addField adds
 * fields, and each newMethod returns a MethodAssembly that writes into the same writer. end then
 * closes the class and returns its bytes, so they hold the methods filled before that call.
 */
package com.fensalor.util.asm;

import com.fensalor.org.objectweb.asm.ClassWriter;
import com.fensalor.org.objectweb.asm.Type;

/**
 * Builds one class file (version 49, so no stack map frames are needed). Methods are added with
 * newMethod and filled through the returned MethodAssembly; end() returns the class bytes.
 */
public class ClassAssembly implements Opcodes {

    /**
     * COMPUTE_MAXS makes ASM compute each method's max stack and locals, which is why
     * MethodAssembly.end can pass zeros.
     */
    private final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

    public ClassAssembly(int access, String name, Class superClass, Class[] interfaces) {
        // A null interface array is treated as none.
        String[] names = new String[interfaces == null ? 0 : interfaces.length];
        for (int i = 0; i < names.length; i++)
            names[i] = Type.getInternalName(interfaces[i]);
        // A class file requires interfaces to be abstract as well; other classes get ACC_SUPER,
        // the flag that makes invokespecial pick the nearest superclass method.
        if ((access & ACC_INTERFACE) != 0)
            access |= ACC_ABSTRACT;
        else
            access |= ACC_SUPER;
        // The name may use dots, e.g. "a.b.C" is written as "a/b/C".
        cw.visit(V1_5, access, name.replace('.', '/'), null,
                 Type.getInternalName(superClass), names);
    }

    public ClassAssembly addField(int access, String name, Class type, Object value) {
        cw.visitField(access, name, Type.getDescriptor(type), null, value).visitEnd();
        return this;
    }

    public MethodAssembly newMethod(int access, String name, Class returnType, Class[] argTypes,
                                    Class[] exceptions) {
        return newMethod(access, name, MethodAssembly.descriptor(returnType, argTypes), exceptions);
    }

    public MethodAssembly newMethod(int access, String name, String desc, Class[] exceptions) {
        String[] names = null;
        // A null or empty throws list gives null, i.e. no declared exceptions.
        if (exceptions != null && exceptions.length > 0) {
            names = new String[exceptions.length];
            for (int i = 0; i < names.length; i++)
                names[i] = Type.getInternalName(exceptions[i]);
        }
        // Abstract methods have no code, so MethodAssembly skips visitCode and visitMaxs for them.
        return new MethodAssembly(cw.visitMethod(access, name, desc, null, names),
                                  (access & ACC_ABSTRACT) == 0);
    }

    public byte[] end() {
        cw.visitEnd();
        return cw.toByteArray();
    }
}
