package com.fensalor.util.asm;

/**
 * Type helpers for the assembler.
 */
public final class AsmType {

    private AsmType() {}

    /**
     * The number of local variable or operand stack slots a value of the type takes: 2 for long
     * and double, 0 for void, 1 otherwise.
     */
    public static int getSize(Class type) {
        // A long or double local takes two slots, so the index of every local after it moves up by
        // two.
        if (type == long.class || type == double.class)
            return 2;
        return type == void.class ? 0 : 1;
    }
}
