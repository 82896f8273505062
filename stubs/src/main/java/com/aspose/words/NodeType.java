/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The kinds of nodes of a document. */
public final class NodeType {
	public static final int ANY = 0;
	public static final int DOCUMENT = 1;
	public static final int SECTION = 2;
	public static final int BODY = 3;
	public static final int HEADER_FOOTER = 4;
	public static final int TABLE = 5;
	public static final int ROW = 6;
	public static final int CELL = 7;
	public static final int PARAGRAPH = 8;
	public static final int BOOKMARK_START = 9;
	public static final int BOOKMARK_END = 10;
	public static final int GROUP_SHAPE = 13;
	public static final int SHAPE = 14;
	public static final int COMMENT = 19;
	public static final int FOOTNOTE = 20;
	public static final int RUN = 21;
	public static final int FIELD_START = 22;
	public static final int FIELD_SEPARATOR = 23;
	public static final int FIELD_END = 24;
	public static final int FORM_FIELD = 25;
	public static final int SPECIAL_CHAR = 26;
	public static final int SMART_TAG = 27;
	public static final int COMMENT_RANGE_START = 31;
	public static final int COMMENT_RANGE_END = 32;
	public static final int GLOSSARY_DOCUMENT = 33;
	public static final int BUILDING_BLOCK = 34;

	private NodeType() {
	}
}
