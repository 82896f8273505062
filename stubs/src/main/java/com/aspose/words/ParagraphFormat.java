/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The paragraph formatting: style and outline level. */
public class ParagraphFormat {

	/** 0 to 8 for heading levels 1 to 9; 9 for body text. */
	int outlineLevel = 9;
	String styleName = "Normal"; //$NON-NLS-1$
	String alignment;

	public int getOutlineLevel() {
		return outlineLevel;
	}

	public String getStyleName() {
		return styleName;
	}

	/** Whether the paragraph has a heading style (Heading 1 to 9). */
	public boolean isHeading() {
		return styleName != null && styleName.toLowerCase(java.util.Locale.ENGLISH).startsWith("heading") && outlineLevel < 9; //$NON-NLS-1$
	}

	/** "left", "center", "right", "both" or null when not set. */
	public String getAlignment() {
		// Aspose.Words returns a ParagraphAlignment int here, not a string.
		return alignment;
	}
}
