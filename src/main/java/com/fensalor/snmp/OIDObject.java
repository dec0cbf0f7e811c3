/*
 * Splits a numeric OID into the last three components before an optional trailing 0, stored as
 * kind, category and attribute. It also builds neighbouring OIDs by raising one of them.
 */
package com.fensalor.snmp;

import java.util.Arrays;

public class OIDObject {
	
	int[] origins = null;
	int[] target = null;
	int category = 0;
	int kind = 0;
	int attribute = 1;
	
	boolean lastZero = false;
	
	int attIndexOffset = 1;
	int realLen = 0;

	public OIDObject() {
	}
	
	/**
	 * Example: {1,2,5,7,0} ends in 0, so realLen is 4, giving attribute 7, category 5 and kind 2.
	 * At least three components besides that 0 are required.
	 */
	public OIDObject(int[] ids) {
		if (ids == null || ids.length == 0) {
			throw new IllegalArgumentException("OID is empty");
		}
		origins = ids;
		int len = ids.length;
		realLen = len;
		// a trailing 0 is not counted in the real length
		if (ids[len-1] == 0) {
			lastZero = true;
			realLen = len-1;
		}
		if (realLen - attIndexOffset - 2 < 0) {
			throw new IllegalArgumentException("OID too short: " + Arrays.toString(ids));
		}
		
		attribute = ids[realLen - attIndexOffset];
		category = ids[realLen - attIndexOffset - 1];
		kind = ids[realLen - attIndexOffset - 2];
	}

	public int[] getTarget() {
		if (target == null) {
			// Drops the last element of origins rather than of realLen, so {1,2,5,7,0} gives
			// {1,2,5,7}; the result is cached, and callers share that array.
			target = Arrays.copyOf(origins, origins.length-attIndexOffset);
		}
		return target;
	}

	public void setTarget(int[] target) {
		this.target = target;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getAttribute() {
		return attribute;
	}
	
	public int getType(){
		return Responder.OPERATION_ATT;
	}

	public void setAttribute(int attribute) {
		this.attribute = attribute;
	}

	public int[] increaseAttNO() {
		// Works on a copy of origins, because origins is the same array as the caller's ids. That
		// array may also be cached in ResponderAbstract.
		int[] next = Arrays.copyOf(origins, origins.length);
		next[realLen - attIndexOffset] = next[realLen - attIndexOffset] + 1;
		return next;
	}

	public int[] increaseCategoryNO() {
		int[] next = Arrays.copyOf(origins, origins.length);
		// Raises category and resets attribute to 1, so {1,2,5,7,0} gives {1,2,6,1,0}; like
		// increaseAttNO it reads origins, so the setters don't affect it.
		next[realLen - 2] = next[realLen - 2] +1;
		next[realLen - 1] = 1;
		return next;
	}

	public int getOIDRealLen() {
		return realLen;
	}


}
