/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The main text of a section: paragraphs and tables. */
public class Body extends CompositeNode {

	@Override
	public int getNodeType() {
		return NodeType.BODY;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitBodyStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitBodyEnd(this);
	}
}
