/*
 * Answers GET with an HTML page holding the restore form. The form markup is built from a
 * localized template and wrapped in an outer page template, then encoded with the DOORS character
 * encoding.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsServiceRequest;
import com.ibm.rdm.fronting.server.services.doors.internal.IDoorsResourceUtil;
import com.ibm.rdm.fronting.server.services.doors.internal.IDoorsServiceRequest;
import com.ibm.rdm.fronting.server.util.IConfig;

import org.eclipse.osgi.util.NLS;

public class DoorsArchiveServiceSendOptionsRequest extends DoorsServiceRequest {

	public static IDoorsServiceRequest create(IDoorsResourceUtil util)
	{
		return new DoorsArchiveServiceSendOptionsRequest(util);
	}
	protected DoorsArchiveServiceSendOptionsRequest(IDoorsResourceUtil util) {
		super(util);
	}

	/**
	 * There is nothing to check for a GET that only returns the form.
	 */
	@Override
	protected void validate() throws Exception {				
	}

	@Override
	protected void execute() throws Exception {
		sendOptions();
	}
	
	private void sendOptions()  throws Exception
	{
		setResponse(200, getHtml().getBytes(DoorsServiceConstants.CHARACTER_ENCODING), HttpContentTypes.HTML.getMimeType());		
	}
	
	private String getRestoreArchiveFormHtml() {
		
        IConfig config = jfsServices.getContext().getService(IConfig.class);

        // Fills the form template's placeholders in order: the target URL (front-side URL, a
        // slash, the archive service name), then the operation parameter name and its restore
        // value, the file parameter name and the mapping parameter name. The form therefore posts
        // the fields that the restore side listens for.
        return NLS.bind(Messages.getString("DoorsArchiveServiceSendOptionsRequest.RestoreArchiveFormHTML"), //$NON-NLS-1$
        		new String[]{config.getRDMFrontSideURL() + "/" + DoorsServiceConstants.getDOORSArchiveName(), 
        		DoorsArchiveServiceConstants.OPERATION_PARAM,
        		DoorsArchiveServiceConstants.OP_RESTORE,
        		DoorsArchiveServiceConstants.FILE_PARAM,
        		DoorsArchiveServiceConstants.MAPPING_PARAM});                                                     
	}
	
	private final String getHtml()
	{
		// The outer template takes the finished form as its only argument.
		return NLS.bind(Messages.getString("DoorsArchiveServiceSendOptionsRequest.HTML"), //$NON-NLS-1$ 
						getRestoreArchiveFormHtml());												
	}
}
