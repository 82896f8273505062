/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

import java.io.IOException;
import java.io.InputStream;

/**
 * Applies a licence file to the library. The stand-in reads the licence so a missing or empty
 * one is reported, and keeps no other state.
 */
public class License {

	private static volatile boolean licensed;

	public void setLicense(InputStream stream) throws Exception {
		if (stream == null) {
			throw new IllegalArgumentException("No licence stream"); //$NON-NLS-1$
		}
		try {
			// Any non-empty stream passes here; Aspose.Words also rejects unverifiable licences.
			if (stream.read() < 0) {
				throw new IllegalStateException("The licence is empty"); //$NON-NLS-1$
			}
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more to read
			}
		}
		licensed = true;
	}

	public void setLicense(String licenseName) throws Exception {
		InputStream stream = License.class.getClassLoader().getResourceAsStream(licenseName);
		if (stream == null) {
			stream = new java.io.FileInputStream(licenseName);
		}
		setLicense(stream);
	}

	/** Whether a licence has been applied in this JVM. */
	public static boolean isLicensed() {
		return licensed;
	}
}
