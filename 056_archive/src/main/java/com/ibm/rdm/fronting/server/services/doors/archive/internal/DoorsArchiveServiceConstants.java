/*
 * Names of the request parameters shared by the HTML form and the upload field listeners, plus the
 * fixed validate-only flag passed when an uploader is created.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

public class DoorsArchiveServiceConstants {

	public static final String OPERATION_PARAM = "operation"; //$NON-NLS-1$
	public static final String MAPPING_PARAM = "mapping"; //$NON-NLS-1$
	public static final String SUMMARY_PARAM = "summary"; //$NON-NLS-1$
	public static final String FILE_PARAM = "file"; //$NON-NLS-1$
	
	public static final String OP_RESTORE = "restore"; //$NON-NLS-1$
	
	public static final boolean VALIDATE_ONLY_MODE = false;
	
}
