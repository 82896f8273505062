/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** Numbering styles of list levels. */
public final class NumberStyle {
	public static final int ARABIC = 0;
	public static final int UPPERCASE_ROMAN = 1;
	public static final int LOWERCASE_ROMAN = 2;
	public static final int UPPERCASE_LETTER = 3;
	public static final int LOWERCASE_LETTER = 4;
	public static final int ORDINAL = 5;
	public static final int NUMBER = 6;
	public static final int ORDINAL_TEXT = 7;
	public static final int LEADING_ZERO = 22;
	public static final int BULLET = 23;
	public static final int NONE = 255;

	private NumberStyle() {
	}
}
