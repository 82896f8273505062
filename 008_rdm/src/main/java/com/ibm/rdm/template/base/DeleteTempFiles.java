package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;

import java.io.File;

/**
 * Deletes a file or folder that could not be deleted at once (e.g. because it was still open):
 * run on its own thread, it tries again every few seconds for a while.
 */
public class DeleteTempFiles implements Runnable {

	private static final int  MAX_TRIES = 10;
	private static final long WAIT_BETWEEN_TRIES = 3000;

	private final File fToDelete;

	public DeleteTempFiles(File fToDelete) {
		this.fToDelete = fToDelete;
	}

	public void run() {
		// There are at most 10 tries. A sleep of 3 s follows every failure, including the last, so
		// giving up takes about 30 s.
		for (int i = 0; i < MAX_TRIES; i++) {
			// A file that is already gone counts as deleted.
			if (!fToDelete.exists() || fToDelete.delete()) {
				return;
			}
			try {
				Thread.sleep(WAIT_BETWEEN_TRIES);
			} catch (InterruptedException ie) {
				// An interrupt ends the retries without the error being logged.
				return;
			}
		}
		RdmDebug.error("DeleteTempFiles: could not delete " + fToDelete.getPath());
	}
}
