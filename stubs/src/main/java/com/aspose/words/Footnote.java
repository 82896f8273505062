/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A footnote or endnote anchored in a paragraph, with its own paragraphs. */
public class Footnote extends CompositeNode {

	public static final int FOOTNOTE = 0;
	public static final int ENDNOTE = 1;

	int footnoteType = FOOTNOTE;

	public int getFootnoteType() {
		return footnoteType;
	}

	@Override
	public int getNodeType() {
		return NodeType.FOOTNOTE;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitFootnoteStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitFootnoteEnd(this);
	}
}
