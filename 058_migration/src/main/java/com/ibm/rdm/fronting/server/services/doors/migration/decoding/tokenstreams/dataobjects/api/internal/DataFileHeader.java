/*
 * Holds header text given at construction and marks itself DATA_FILE_HEADER; it reads no tokens,
 * so tokenizer stays unset.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsDataObject;

public class DataFileHeader extends AbstractDoorsDataObject {
	
	private final String headerInfo;
	
	public DataFileHeader(String headerText) {
		type = DoorsDataObject.ObjectType.DATA_FILE_HEADER;
		headerInfo = headerText;
	}

	public String getFileHeader(){
		return headerInfo;
	}
}
