package com.fensalor.util.asm;

/**
 * Empty interface that makes the bundled ASM opcode constants available here.
 */
public interface Opcodes extends com.fensalor.org.objectweb.asm.Opcodes {
}
