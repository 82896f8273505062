/*
 * Integer bit-flag constants: DEFAULT sets no bit, PREFLIGHT sets bit 0.
 */
package com.ibm.team.scm.common;

public class DeliverFlags {

	public static final int DEFAULT= 0;
	public static final int PREFLIGHT= 0x1;
}
