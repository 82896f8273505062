/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The building blocks stored with a document. */
public class GlossaryDocument extends CompositeNode {

	@Override
	public int getNodeType() {
		return NodeType.GLOSSARY_DOCUMENT;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitGlossaryDocumentStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitGlossaryDocumentEnd(this);
	}
}
