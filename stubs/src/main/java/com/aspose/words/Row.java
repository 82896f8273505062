/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A row of a table: its cells. */
public class Row extends CompositeNode {

	public boolean isHeader() {
		return header;
	}

	boolean header;

	@Override
	public int getNodeType() {
		return NodeType.ROW;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitRowStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitRowEnd(this);
	}
}
