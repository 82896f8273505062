/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** Thrown when the input is no document this library can read. */
public class UnsupportedFileFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedFileFormatException(String message) {
		super(message);
	}
}
