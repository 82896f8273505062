/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

import java.util.Date;

/** A comment anchored in a paragraph: its author, date and its own paragraphs. */
public class Comment extends CompositeNode {

	int id;
	String author = ""; //$NON-NLS-1$
	String initial = ""; //$NON-NLS-1$
	Date dateTime;

	public int getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public String getInitial() {
		return initial;
	}

	public Date getDateTime() {
		return dateTime;
	}

	@Override
	public int getNodeType() {
		return NodeType.COMMENT;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitCommentStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitCommentEnd(this);
	}
}
