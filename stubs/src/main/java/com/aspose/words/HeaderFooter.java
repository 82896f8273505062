/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A header or footer of a section. */
public class HeaderFooter extends CompositeNode {

	private final boolean isHeader;

	HeaderFooter(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public boolean isHeader() {
		return isHeader;
	}

	@Override
	public int getNodeType() {
		return NodeType.HEADER_FOOTER;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitHeaderFooterStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitHeaderFooterEnd(this);
	}
}
