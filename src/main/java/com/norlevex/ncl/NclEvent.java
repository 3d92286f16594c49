package com.norlevex.ncl;

/**
 * To be extended by other Ncl Event types.
 */

public class NclEvent {
	/**
	 * The base class reads and writes nothing. Subclasses return the offset just past their
	 * fields; Ncl ignores the return value.
	 */
	int serialize(int mode, byte[] buf, int offset) {
		return 0;
	}
}
