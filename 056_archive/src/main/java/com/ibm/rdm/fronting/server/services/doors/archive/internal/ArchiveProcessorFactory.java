/*
 * Chooses the processor for each archive met during an upload: in summary mode a
 * SummaryArchiveProcessor, otherwise a RestoreArchiveProcessor once the file name passes the
 * extension rules. Summary mode is set through setSummaryMode while form fields are read, and
 * FileUploader reads all fields before any file, so the mode is fixed by the time create runs.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.internal.IDoorsResourceUtil;
import com.ibm.rdm.fronting.server.services.doors.internal.IResourceCreator;
import com.ibm.rdm.fronting.server.services.doors.internal.ResourceCreator;

public class ArchiveProcessorFactory implements IArchiveProcessorFactory {

	
	
	private IDoorsResourceUtil resourceUtil;
	private IResourceNameMapper resourceNameMapper;
	private IResourceCreator resourceCreator;
	private boolean summaryMode;
	private boolean validateOnlyMode;
	private IReport report;
	
	public ArchiveProcessorFactory(IDoorsResourceUtil resourceUtil, IResourceNameMapper resourceNameMapper, boolean validateOnlyMode, IReport report) throws Exception
	{
		this.resourceUtil = resourceUtil;
		this.resourceNameMapper = resourceNameMapper;
		this.validateOnlyMode = validateOnlyMode;
		this.report = report;
		// One resource creator is built here and shared by every restore processor this factory
		// returns.
		this.resourceCreator = new ResourceCreator(resourceUtil);
	}
		
	public IArchiveProcessor create(IArchiveProcessor parent, String archiveFileName) throws Exception {
		// Summary mode skips all file name checks, including the null check.
		return summaryMode ? new SummaryArchiveProcessor(report) : createRestoreModuleArchiveProcessor(parent, archiveFileName);
	}

	private IArchiveProcessor createRestoreModuleArchiveProcessor(IArchiveProcessor parent, String archiveFileName) throws Exception 
	{
		if (archiveFileName == null) {
			throw new RRSException(Messages.getString("ArchiveProcessorFactory.TheArchiveFilenameWasNotSupplied")); //$NON-NLS-1$
		}
		
		// A nested archive (parent given) must end in .dac and not be direct.dac; a top-level one
		// must end in .dpa or .dma, so "a.zip" at top level is rejected.
		if (parent != null) {
			if (!ArchiveFileClassifier.isContainedArchive(archiveFileName)) {
				throw new RRSException(Messages.getString("ArchiveProcessorFactory.InvalidContainedArchiveFilename") + archiveFileName); //$NON-NLS-1$
			}
		}
		else {
			if (!ArchiveFileClassifier.isProjectArchive(archiveFileName) && !ArchiveFileClassifier.isModuleArchive(archiveFileName)) {
				throw new RRSException(Messages.getString("ArchiveProcessorFactory.InvalidArchiveFilename") + archiveFileName); //$NON-NLS-1$
			}
		}
		
		return new RestoreArchiveProcessor(resourceNameMapper, resourceCreator, resourceUtil, validateOnlyMode, report);
	}

	public void setSummaryMode(boolean summaryMode) {
		this.summaryMode = summaryMode;
	}

}
