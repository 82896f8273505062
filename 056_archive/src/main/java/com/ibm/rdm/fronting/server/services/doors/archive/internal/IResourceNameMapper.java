/*
 * Maps a resource name to another name; the mapping can be set from the upload's mapping field.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

public interface IResourceNameMapper {
	
	String mapResourceName(String name) throws Exception;

}
