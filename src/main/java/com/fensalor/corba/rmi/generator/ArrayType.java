package com.fensalor.corba.rmi.generator;

public class ArrayType extends Type {

	public static ArrayType forArray(Class cdef) {

		assert (cdef.isArray());

		// check type registry for existence
		ArrayType result = null;
		Type existing = Type.getType(cdef);

		if (existing != null) {
			return (ArrayType) existing;
		} else {
			Class element = cdef;
			int dimension = 0;

			// Strips every array level down to the innermost component; for int[][] this gives
			// element int and dimension 2.
			while (element.isArray()) {
				element = element.getComponentType();
				dimension++;
			}

			// construct with the innermost element type and dimension
			result = new ArrayType(cdef, makeType(element), dimension);
			// Registered so that later lookups of the same class return this instance.
			Type.putType(cdef, result);

			return result;
		}
	}

	@Override
	public Type getElementType() {
		return element;
	}

	@Override
	public int getArrayDimension() {
		return dimension;
	}

	@Override
	public int getRootTypeCode() {
		return element.getFullTypeCode();
	}

	/**
	 * Creates an array type descriptor from its innermost element type and
	 * its number of dimensions.
	 */
	private ArrayType(Class cdef, Type element, int dimension) {
		super(cdef, Constants.TYPE_ARRAY);

		this.element = element;
		this.dimension = dimension;

		String bracketsSig = "";
		for (int i = 0; i < dimension; i++) {
			bracketsSig = bracketsSig + "[";
		}
		// One bracket per dimension, so String[][] gets the signature "[[Ljava/lang/String;".
		setSignature(bracketsSig + element.getSignature());

		setIDLName(IDLNames.getArrayName(element, dimension));
	}

	@Override
	protected void destroy() {
		super.destroy();

		// break back reference to elements
		if (element != null) {
			element.destroy();
			element = null;
		}
	}

	private Type element;
	private int dimension;
}
