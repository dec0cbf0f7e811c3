// Stand-in: the server was written against an EL library that is not available; this class hands
// on to the variable mapper of the javax.el 3.0 implementation (com.sun.el).
package org.operamasks.el.eval;

public class VariableMapperImpl extends com.sun.el.lang.VariableMapperImpl {
}
