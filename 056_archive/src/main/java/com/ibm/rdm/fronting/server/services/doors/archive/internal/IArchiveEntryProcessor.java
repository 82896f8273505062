/*
 * Receives one uploaded file by its name and content stream, once per file part.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import java.io.InputStream;

public interface IArchiveEntryProcessor {
	
	void process(String archiveEntry, InputStream archiveEntryContent) throws Exception;
	
}
