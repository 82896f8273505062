/*
 * A single page of summary messages, for errors, warnings or info, built on the summary's DOM
 * helpers. The constructor calls initialize so that addMessage can append to the root div right
 * away. create stores the serialized page as a status document under its name and returns the
 * string the summary uses as the page link.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class ReqProMigrationSummaryPage extends ReqProMigrationSummary {
	
	String pageName;
	
	public ReqProMigrationSummaryPage(ReqProProjectMigrationResults migratedData, String name)
			throws Exception {
		super(migratedData);
		
		pageName = name;
		
		initialize();
	}

	public String create(IInternalHttpServiceExecutionContext context) throws Exception {
		return MigrationTasksUtil.createReqproStatusDoc(context, pageName,  "", getRichText(), migratedData);
	}

	/**
	 * Messages longer than 512 characters are cut to their first 512 and get "..." added; a
	 * 600-character message becomes 515. Each message adds three labeled paragraphs and a rule.
	 */
	public void addMessage (String resourceID, String packageID, String message) throws Exception {
		if(message!=null && message.length() > 512)
			message = new StringBuilder(message.substring(0, 512)).append("...").toString();
		
		mainDiv.appendChild(createBoldElement("p", "ResourceID: ", resourceID)); //$NON-NLS-1$ //$NON-NLS-2$
		mainDiv.appendChild(createBoldElement("p", "PackageID: ", packageID)); //$NON-NLS-1$ //$NON-NLS-2$
		mainDiv.appendChild(createBoldElement("p", "Message: ", message)); //$NON-NLS-1$ //$NON-NLS-2$
		mainDiv.appendChild(createElement("hr", null)); //$NON-NLS-1$
	}
}
