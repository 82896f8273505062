/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A Word document: its sections, and the lists its paragraphs use. It is read from a .docx
 * package; other formats raise UnsupportedFileFormatException.
 */
public class Document extends CompositeNode {

	final java.util.List<List> lists = new ArrayList<List>();

	Document() {
	}

	public Document(InputStream stream) throws Exception {
		new DocxReader(this).read(stream);
	}

	public Document(String fileName) throws Exception {
		InputStream in = new FileInputStream(fileName);
		try {
			new DocxReader(this).read(in);
		} finally {
			in.close();
		}
	}

	/** The lists defined in the document. */
	public java.util.List<List> getLists() {
		return lists;
	}

	public Section getFirstSection() {
		return (Section) getChildNodes(NodeType.SECTION, false).iterator().next();
	}

	/**
	 * Accepts the tracked changes: deleted text is removed and inserted text becomes ordinary
	 * text.
	 */
	public void acceptAllRevisions() {
		// Only run insertions and deletions are handled. Aspose.Words accepts every kind of
		// revision, formatting included.
		for (Node node : getChildNodes(NodeType.RUN, true)) {
			Run run = (Run) node;
			if (run.revision == DocxReader.DELETED) {
				run.remove();
			} else {
				run.revision = 0;
			}
		}
	}

	@Override
	public int getNodeType() {
		return NodeType.DOCUMENT;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitDocumentStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitDocumentEnd(this);
	}
}
