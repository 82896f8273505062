package com.ibm.rdm.fronting.server.services.doors.archive.internal;

public interface IArchiveProcessor {

	/*
	 * Indicates that a new directory structure is about to be processed.
	 * */
	void directory(String name) throws TerminateArchiveOperationException, Exception;
	
	/*
	 * Indicates the start of a file named 'name' in the directory structure
	 * currently being processed.
	 * */
	void startFile(String name) throws TerminateArchiveOperationException, Exception;
	
	/*
	 * Supplies a chunk of data for the file currently being processed.
	 * */
	void data(byte[] data) throws TerminateArchiveOperationException, Exception;
	
	/*
	 * Indicates that all data for a particular file has been supplied.
	 * */
	void endFile() throws TerminateArchiveOperationException, Exception;

	boolean isContainedArchive(String fileName);
	
}
