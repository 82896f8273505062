/*
 * Called once per grid row with the row's R1_obj value, which may be null, and its R1 value.
 */
package com.ibm.rdm.fronting.server.common.views;

public interface IObjectChecker {
	
	void checkObject(String object, String uri);

}
