/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** Where a bookmark begins. */
public class BookmarkStart extends Node {

	final String name;

	BookmarkStart(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int getNodeType() {
		return NodeType.BOOKMARK_START;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitBookmarkStart(this);
	}
}
