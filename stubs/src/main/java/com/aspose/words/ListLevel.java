/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/**
 * One level of a list: its numbering style and number format, in which the characters \u0000
 * to \u0008 stand for the numbers of levels 1 to 9 (e.g. "\u0000." gives "1.").
 */
public class ListLevel {

	int numberStyle = NumberStyle.ARABIC;
	String numberFormat = ""; //$NON-NLS-1$
	int startAt = 1;

	public int getNumberStyle() {
		return numberStyle;
	}

	public String getNumberFormat() {
		return numberFormat;
	}

	public int getStartAt() {
		return startAt;
	}
}
