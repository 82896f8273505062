/*
 * Common contract for decoded data objects, each reporting one of four object kinds.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api;

public interface DoorsDataObject {
	
	public ObjectType getType();
	
	public enum ObjectType 
	{ 
		DATA_FILE_HEADER,
		OBJECT,
		ACL,
		LINK
	};
}
