/*
 * Read-only contract for a named value paired with a display image.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public interface NameValue {

	String getName();

	Object getValue();

	//presentation field
	String getImage();

}
