/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A table: its rows. */
public class Table extends CompositeNode {

	public RowCollection getRows() {
		return new RowCollection(getChildNodes(NodeType.ROW, false));
	}

	public Row getFirstRow() {
		return (Row) getChildNodes(NodeType.ROW, false).iterator().next();
	}

	@Override
	public int getNodeType() {
		return NodeType.TABLE;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitTableStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitTableEnd(this);
	}
}
