package com.ibm.team.repository.common.util;

/**
 * Base64 (RFC 2045 alphabet) encoding and decoding of byte arrays.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @return the Base64 form of the bytes, as US-ASCII bytes, without line breaks
	 */
	public static byte[] encode(byte[] data) {
		// The basic encoder keeps the '=' padding and inserts no line breaks.
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * @param data
	 *            Base64 text as US-ASCII bytes; line breaks and other characters outside the alphabet are skipped
	 * @return the decoded bytes
	 */
	public static byte[] decode(byte[] data) {
		// The MIME decoder skips characters outside the alphabet, so line-wrapped input decodes.
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
