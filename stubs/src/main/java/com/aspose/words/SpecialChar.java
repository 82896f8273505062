/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A single control character: tab, line break or page break. */
public class SpecialChar extends Node {

	public static final char TAB_CHAR = '\t';
	public static final char LINE_BREAK_CHAR = '\u000b';
	public static final char PAGE_BREAK_CHAR = '\u000c';

	final char character;

	SpecialChar(char character) {
		this.character = character;
	}

	@Override
	public String getText() {
		return String.valueOf(character);
	}

	@Override
	public int getNodeType() {
		return NodeType.SPECIAL_CHAR;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitSpecialChar(this);
	}
}
