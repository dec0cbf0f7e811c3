/*
 * Empty subclass that makes the bundled ASM Label available in this package.
 */
package com.fensalor.util.asm;

public class Label extends com.fensalor.org.objectweb.asm.Label {
}
