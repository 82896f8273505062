/*
 * Builds the processor for an archive, given the enclosing archive's processor or null at the top
 * level.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

public interface IArchiveProcessorFactory {

	public IArchiveProcessor create(IArchiveProcessor currentArchive, String name) throws Exception;
	
	public void setSummaryMode(boolean summaryMode);
}
