/*
 * Holds one named part of a LogRecord: pending and written lists of data and of object references.
 */
package com.fensalor.transaction.ots;

import java.util.List;

class RecordPart {
	String partName;
	List<byte[]> unpermData = null;
	List<byte[]> permData = null;
	List<String> unpermObjects = null;
	List<String> permObjects = null;
	boolean unpermEmpty = true;
	boolean permEmpty = true;
}
