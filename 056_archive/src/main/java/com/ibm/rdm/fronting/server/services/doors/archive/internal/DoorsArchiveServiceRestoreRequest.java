/*
 * Handles a restore POST by checking that the body is multipart, having the uploader apply the
 * form fields and feed each uploaded archive to the processors, then sending the collected report.
 * Whether the reply is a summary is known only after upload, because the summary field sets it on
 * the factory during parsing.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsServiceRequest;
import com.ibm.rdm.fronting.server.services.doors.internal.IDoorsResourceUtil;
import com.ibm.rdm.fronting.server.services.doors.internal.IDoorsServiceRequest;

public class DoorsArchiveServiceRestoreRequest extends DoorsServiceRequest {

	/**
	 * Default report; setReport can replace it, but only before execute, since the uploader is
	 * created with the report there.
	 */
	private IReport report = new Report();
	private IFileUploaderFactory fileUploaderFactory;
	
	public static IDoorsServiceRequest create(IDoorsResourceUtil util) 
	{
		return new DoorsArchiveServiceRestoreRequest(util);		
	}
	
	private DoorsArchiveServiceRestoreRequest(IDoorsResourceUtil util) 
	{
		super(util);
		this.fileUploaderFactory = new FileUploaderFactory(util);
	}

	public void setFileUploaderFactory(IFileUploaderFactory fileUploaderFactory) 
	{
		this.fileUploaderFactory = fileUploaderFactory;
	}
	
	public void setReport(IReport report)
	{
		this.report = report;
	}

	@Override
	public void validate() throws Exception {		
		boolean isMultipart = DoorsFileUpload.isMultipartContent(frontingServerRequest);
		if (!isMultipart) {
			throw new RRSException(Messages.getString("DoorsArchiveServiceRestoreRequest.MultiPartContentExpected")); //$NON-NLS-1$
		}				
	}

	@Override
	public void execute() throws Exception {

		IFileUploader uploader = fileUploaderFactory.create(DoorsArchiveServiceConstants.VALIDATE_ONLY_MODE, report);
		beginTransaction();
		uploader.upload(frontingServerRequest);
		// An empty report becomes a null body rather than a zero-length array.
		byte[] bytes = (report.getBytes().length == 0) ? null : report.getBytes();
		// Summary mode answers 200 with the report's raw bytes; a restore answers 201 with the
		// report as plain text.
		if (fileUploaderFactory.isSummaryMode()) {
			setResponse(200, bytes, "application/octet-stream" );
		}
		else {
			setResponse(201, bytes, HttpContentTypes.TextPlain.getMimeType());				
		}		
	}
}
