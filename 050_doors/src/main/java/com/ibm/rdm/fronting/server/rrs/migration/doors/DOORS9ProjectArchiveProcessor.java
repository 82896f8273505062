/*
 * An archive processor that the zip reader is given for each archive during a DOORS 9 project
 * restore. Every callback is empty, so the file starts, directories, data and file ends it is told
 * about are read and then dropped.
 */
package com.ibm.rdm.fronting.server.rrs.migration.doors;

import com.ibm.rdm.fronting.server.services.doors.archive.internal.IArchiveProcessor;
import com.ibm.rdm.fronting.server.services.doors.archive.internal.TerminateArchiveOperationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DOORS9ProjectArchiveProcessor implements IArchiveProcessor {

    private static final Log log = LogFactory.getLog(DOORS9ProjectArchiveProcessor.class);

	public DOORS9ProjectArchiveProcessor() {
	}

	/**
	 * Answers false for any name, so no entry is marked as an archive held inside this one.
	 */
	public boolean isContainedArchive(String name) {
	    return false;
	}

    public void endFile() throws TerminateArchiveOperationException, Exception {
    }

    public void startFile(String name) throws TerminateArchiveOperationException, Exception {
    }

    public void directory(String name) throws TerminateArchiveOperationException, Exception {
    }

    public void data(byte[] data) throws TerminateArchiveOperationException, Exception {
    }
}
