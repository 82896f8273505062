/*
 * Wires up one uploader per call: a name mapper that takes the mapping field, an
 * ArchiveProcessorFactory that uses it, and a zip stream processor that takes the summary field
 * and feeds uploaded files to that factory. The summary field also sets summaryMode on this
 * factory, which the restore request reads after upload to pick its response.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.internal.IDoorsResourceUtil;

public class FileUploaderFactory implements IFileUploaderFactory {

	private IDoorsResourceUtil resourceUtil;
	private boolean summaryMode;

	private class SuppliedDirectoryListResourceNameMapperWithFieldListener extends SuppliedDirectoryListResourceNameMapper implements IFieldListener 
	{
		public void onField(String name, String value) throws RRSException
		{
			// Only the mapping field is taken; other fields pass by.
			if (DoorsArchiveServiceConstants.MAPPING_PARAM.equals(name)) {						
				setMapping(value);						
			}
		}		
	}
	
	private class ZipArchiveInputStreamProcessorWithFieldListener extends ZipArchiveInputStreamProcessor implements IFieldListener
	{
		private IArchiveProcessorFactory archiveProcessorFactory;
		
		public ZipArchiveInputStreamProcessorWithFieldListener(IArchiveProcessorFactory archiveProcessorFactory, IReport report) {
			super(archiveProcessorFactory, report);
			this.archiveProcessorFactory = archiveProcessorFactory;
		}

		public void onField(String name, String value) throws Exception
		{
			if (DoorsArchiveServiceConstants.SUMMARY_PARAM.equals(name)) {
				// True only for the text true in any case after trimming, so " TRUE " turns
				// summary on, while "yes" or a null value turns it off.
				FileUploaderFactory.this.setSummaryMode(value != null && value.trim().equalsIgnoreCase(Boolean.TRUE.toString()));
				// Recursion is turned off exactly when summary is on, and the processor factory
				// gets the same flag.
				setRecurse(!FileUploaderFactory.this.summaryMode);
				archiveProcessorFactory.setSummaryMode(FileUploaderFactory.this.summaryMode);
			}				
		}
		
	}
	
	public FileUploaderFactory(IDoorsResourceUtil resourceUtil)
	{
		this.resourceUtil = resourceUtil;
	}
	
	public IFileUploader create(boolean validateOnlyMode, IReport report) throws Exception 
	{
		
		SuppliedDirectoryListResourceNameMapperWithFieldListener resourceNameMapper = new SuppliedDirectoryListResourceNameMapperWithFieldListener();
		IArchiveProcessorFactory archiveProcessorFactory = new ArchiveProcessorFactory(resourceUtil, resourceNameMapper, validateOnlyMode, report);
		
		ZipArchiveInputStreamProcessorWithFieldListener zipArchiveProcessor = new ZipArchiveInputStreamProcessorWithFieldListener(archiveProcessorFactory, report);
		FileUploader fileUploader = new FileUploader(zipArchiveProcessor);				
		// Listeners run in this order for every field, the mapper first.
		fileUploader.addFieldListener(resourceNameMapper);
		fileUploader.addFieldListener(zipArchiveProcessor);
		
		return fileUploader;
	}
	
	public boolean isSummaryMode() 
	{
		return summaryMode;
	}
	
	public void setSummaryMode(boolean summaryMode) 
	{
		this.summaryMode = summaryMode;
	}

	
}
