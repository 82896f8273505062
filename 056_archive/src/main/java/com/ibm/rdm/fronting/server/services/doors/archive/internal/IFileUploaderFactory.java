/*
 * Builds an uploader, and afterwards tells whether summary mode was requested.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

public interface IFileUploaderFactory {

	IFileUploader create(boolean validateOnlyMode, IReport report) throws Exception;
	boolean isSummaryMode();
	
}
