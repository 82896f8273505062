package com.ibm.trl.acf.impl.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 encoding (standard alphabet, with padding).
 */
public final class Base64Table {

	private Base64Table() {
	}

	/**
	 * @return the Base64 characters of data[offset, offset + length)
	 */
	public static char[] encode(byte[] data, int offset, int length) {
		// copyOfRange pads with zero bytes when offset + length passes the array's end.
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, offset, offset + length)).toCharArray();
	}
}
