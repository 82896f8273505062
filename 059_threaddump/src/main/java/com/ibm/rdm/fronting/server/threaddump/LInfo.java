/*
 * Lock identity printed as class name, "@", and hexadecimal identity hash.
 */
package com.ibm.rdm.fronting.server.threaddump;

public class LInfo {
	String className;
	int hashcode;

	@Override
	public String toString() {
		return className + "@" + Integer.toHexString(hashcode);
	}
}
