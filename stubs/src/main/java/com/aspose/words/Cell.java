/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A cell of a table row: paragraphs and nested tables. */
public class Cell extends CompositeNode {

	int gridSpan = 1;

	/** How many grid columns the cell spans. */
	public int getColumnSpan() {
		return gridSpan;
	}

	@Override
	public String getText() {
		return super.getText() + '\u0007';
	}

	@Override
	public int getNodeType() {
		return NodeType.CELL;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitCellStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitCellEnd(this);
	}
}
