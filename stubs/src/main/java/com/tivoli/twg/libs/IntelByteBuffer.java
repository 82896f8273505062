/*
 * Stand-in for com.tivoli.twg.libs.IntelByteBuffer of the systems-management server's libraries,
 * which can't be had: reads values stored in Intel (little-endian) byte order.
 */
package com.tivoli.twg.libs;

public class IntelByteBuffer {

	/** The zero-ended string of two-byte little-endian characters that starts at the offset. */
	public static String ReadCompUnicode(byte[] b, int offset) {
		StringBuffer s = new StringBuffer();
		for (int i = offset; i + 1 < b.length; i += 2) {
			char c = (char) ((b[i] & 255) | (b[i + 1] & 255) << 8);
			if (c == 0)
				break;
			s.append(c);
		}
		return s.toString();
	}
}
