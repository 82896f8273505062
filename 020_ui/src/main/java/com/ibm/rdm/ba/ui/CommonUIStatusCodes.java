/*
 * Status code constants for this plugin: zero for OK, one for error.
 */
package com.ibm.rdm.ba.ui;

public final class CommonUIStatusCodes {
	
	public static final int OK = 0;
	
	public static final int ERROR = 1;

	private CommonUIStatusCodes() {
		super();
	}
	
}
