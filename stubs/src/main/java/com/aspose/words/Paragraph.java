/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A paragraph: runs and other inline nodes. Its text ends with a paragraph mark (\r). */
public class Paragraph extends CompositeNode {

	final ListFormat listFormat = new ListFormat();
	final ParagraphFormat paragraphFormat = new ParagraphFormat();

	public boolean isListItem() {
		return listFormat.isListItem();
	}

	public ListFormat getListFormat() {
		return listFormat;
	}

	public ParagraphFormat getParagraphFormat() {
		return paragraphFormat;
	}

	public NodeCollection getRuns() {
		// Aspose.Words returns a RunCollection here; this stub returns a NodeCollection.
		return getChildNodes(NodeType.RUN, false);
	}

	@Override
	public String getText() {
		return super.getText() + '\r';
	}

	@Override
	public int getNodeType() {
		return NodeType.PARAGRAPH;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitParagraphStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitParagraphEnd(this);
	}
}
