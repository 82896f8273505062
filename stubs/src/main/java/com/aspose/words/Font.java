/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The character formatting of a run. */
public class Font {

	public static final int UNDERLINE_NONE = 0;
	/**
	 * Aspose.Words also distinguishes double, dotted and other underlines.
	 */
	public static final int UNDERLINE_SINGLE = 1;

	boolean bold;
	boolean italic;
	int underline = UNDERLINE_NONE;
	boolean strikeThrough;
	boolean superscript;
	boolean subscript;
	String name;

	public boolean getBold() {
		return bold;
	}

	public boolean getItalic() {
		return italic;
	}

	/** UNDERLINE_NONE or, for any kind of underline, UNDERLINE_SINGLE. */
	public int getUnderline() {
		return underline;
	}

	public boolean getStrikeThrough() {
		return strikeThrough;
	}

	public boolean getSuperscript() {
		return superscript;
	}

	public boolean getSubscript() {
		return subscript;
	}

	public String getName() {
		return name;
	}
}
