/*
 * Base for archive processors: it gives them the contained-archive test and one error path that
 * writes a localized message to the shared report and then aborts with an exception.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.internal.DirectoryName;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsResourceName;

import java.io.ByteArrayOutputStream;

import org.eclipse.osgi.util.NLS;

public abstract class ArchiveProcessor implements IArchiveProcessor {

	protected IReport report;
	protected DoorsResourceName resourceName;
	protected ByteArrayOutputStream bos;
	
	public boolean isContainedArchive(String name) {
		return ArchiveFileClassifier.isContainedArchive(name);
	}
	
	
	/**
	 * Always throws after reporting, so the message reaches the report body even though processing
	 * stops; the report field has to be set before this runs.
	 */
	protected void error(DoorsResourceName resourceName, String msg) throws Exception 
	{
		String type = resourceName instanceof DirectoryName ? Messages.getString("ArchiveProcessor.Directory") : Messages.getString("ArchiveProcessor.File"); //$NON-NLS-1$ //$NON-NLS-2$
		String errorMsg = NLS.bind(Messages.getString("ArchiveProcessor.ErrorWhenRestoringFromArchive"), new String[]{type, resourceName.toString(), msg} ); //$NON-NLS-1$
		report.report(errorMsg);
		throw new RRSException(errorMsg);		
	}
	
}
