/*
 * Reports the raw bytes of the archive summary entry and then stops the walk; every other entry
 * and directory is ignored. startFile creates bos only for the summary entry, and bos then just
 * marks that the summary was reached. endFile throws TerminateArchiveOperationException, which the
 * zip processor catches to end its loop quietly.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Used to extract the archive summary from the named archive.
 */

public class SummaryArchiveProcessor extends ArchiveProcessor {

	public SummaryArchiveProcessor(IReport report) {
		this.report = report;
	}
	
	public void directory(String name) throws Exception {
		// Ignore
	}

	public void startFile(String name) throws Exception {
		if (ArchiveFileClassifier.isArchiveSummary(name)) {
			bos = new ByteArrayOutputStream();
		}
	}

	public void data(byte[] data) throws IOException {
		if (bos != null) {
			report.report(data);
		}
	}

	public void endFile() throws TerminateArchiveOperationException, Exception {
		if (bos != null) {
			bos.flush();
			throw new TerminateArchiveOperationException();
		}
	}
	
}
