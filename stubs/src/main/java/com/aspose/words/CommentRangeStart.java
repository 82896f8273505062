/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** Where the text a comment is about begins. */
public class CommentRangeStart extends Node {

	final int id;

	CommentRangeStart(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public int getNodeType() {
		return NodeType.COMMENT_RANGE_START;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitCommentRangeStart(this);
	}
}
