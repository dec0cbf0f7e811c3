package com.fensalor.web.jsp.generator;

import com.fensalor.util.IndentationWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import org.operamasks.el.eval.FunctionMapperImpl;

/**
 * The function mapper used for EL, JSP will use the method to
 * generate the source file.
 */
public class FunctionMapperGenerator extends FunctionMapperImpl {
	/** The class name of this jsp function mapper, which is located in <code>org.operamasks.el.eval</code> **/
	public static final String FNMAPPER_IMPL = FunctionMapperImpl.class.getName();
	/** The variable name to represent the jsp function mapper **/
	public static final String FNMAPPER_VAR = "_jspx_fnMapper";
	
	/** The type name used for generated JSP fragments **/
	public static final String FRAGMENT_TYPE = "_JSPX_JspFragment";
	/**
	 * Records the functions resolved in the jsp page or tags.
	 */
	private FunctionMapperImpl generated;

	/**
	 * The recorder starts empty, so only functions resolved through this instance are added to it.
	 */
	public FunctionMapperGenerator() {
		this.generated = new FunctionMapperImpl();
	}

	@Override
	public Method resolveFunction(String prefix, String fname) {
		// Resolution is left to the base mapper. A null result means the function is not recorded,
		// and null is passed back unchanged.
		Method method = super.resolveFunction(prefix, fname);
		if (method != null) {
			// Each successful lookup is copied into the recorder under the same prefix and local
			// name, with the method's declaring class, name and parameter types.
			generated.addFunction(prefix, fname, method.getDeclaringClass(),
					method.getName(), method.getParameterTypes());
		}
		return method;
	}

	@Override
	public Map<String, Method> getFunctionMap() {
		return super.getFunctionMap();
	}

	/**
	 * Generate code for function mapper variable
	 * 
	 * @param out
	 *            indented writer
	 * @throws IOException
	 *             if error occurs
	 */
	public void generate(IndentationWriter out) throws IOException {
		Map<String, Method> fnMap = getFunctionMap();
		// With no functions, the field is still declared as null, so generated code that names the
		// mapper variable compiles either way.
		if (fnMap.size() == 0) {
			out.pln("static " + FNMAPPER_IMPL + " " + FNMAPPER_VAR + " = null;");
			out.pln();
			return;
		}
		out.pln("static " + FNMAPPER_IMPL + " " + FNMAPPER_VAR + " = new "
				+ FNMAPPER_IMPL + "();");

		/* Generate the function mapper initialization code */
		out.plnI("static {");
		for (Map.Entry<String, Method> e : fnMap.entrySet()) {
			String fnName = e.getKey();
			// Keys are split at the first colon. "fn:length" gives the prefix "fn" and the local
			// name "length". A key with no colon gets the empty prefix.
			int pos = fnName.indexOf(':');
			String prefix = (pos == -1) ? "" : fnName.substring(0, pos);
			String localName = (pos == -1) ? fnName : fnName.substring(pos + 1);
			Method method = e.getValue();
			Class<?> fnClass = method.getDeclaringClass();
			Class<?>[] params = method.getParameterTypes();

			out.p(FNMAPPER_VAR + ".addFunction(" + JspGeneratorVisitor.getQuotedString(prefix)
					+ ", " + JspGeneratorVisitor.getQuotedString(localName) + ", "
					+ fnClass.getName() + ".class, " + "\""
					+ method.getName() + "\", " + "new Class[] {");
			for (int i = 0; i < params.length; i++) {
				if (i > 0) {
					out.p(", ");
				}
				// Arrays are written in source form, because Class.getName would give a descriptor
				// such as "[Ljava.lang.String;" that cannot appear before ".class".
				out.p(getFullClassName(params[i]) + ".class");
			}
			out.pln("});");
		}
		out.Opln("}");
		out.pln();
	}
	
	/**
	 * Strips every array level and appends one "[]" for each. A two-dimensional String array
	 * becomes "java.lang.String[][]".
	 */
	private String getFullClassName(Class<?> c) {
		String brackets = "";
		while (c.isArray()) {
			brackets += "[]";
			c = c.getComponentType();
		}
		return c.getName() + brackets;
	}
}
