/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A smart tag around runs of a paragraph. */
public class SmartTag extends CompositeNode {

	String element;

	public String getElement() {
		return element;
	}

	@Override
	public int getNodeType() {
		return NodeType.SMART_TAG;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitSmartTagStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitSmartTagEnd(this);
	}
}
