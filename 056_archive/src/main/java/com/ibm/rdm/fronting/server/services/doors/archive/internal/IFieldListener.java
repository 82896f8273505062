/*
 * Callback for each plain form field of an upload, by name and value.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

public interface IFieldListener{

	void onField(String name, String value) throws Exception;
	
}
