/*
 * Stand-in for com.tivoli.twg.engine.TWGDbCrypt of the systems-management server, which can't be
 * had: it protects the database password stored in the server's configuration. Its cipher is the
 * server's own and is not rebuilt, so a stored password can't be read back here; configure the
 * database without one.
 */
package com.tivoli.twg.engine;

public class TWGDbCrypt {

	/** The bytes of a stored password, which is kept as hexadecimal text. */
	public static byte[] StringToBytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static byte[] Decrypt(byte[] encrypted) {
		throw new UnsupportedOperationException("the management server's password cipher is not available; configure the database without a stored password");
	}
}
