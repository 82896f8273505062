/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A node of the document tree. */
public abstract class Node {

	CompositeNode parentNode;

	public abstract int getNodeType();

	/** Calls the visitor for this node (and its children); returns a VisitorAction. */
	public abstract int accept(DocumentVisitor visitor) throws Exception;

	public CompositeNode getParentNode() {
		return parentNode;
	}

	public Node getPreviousSibling() {
		if (parentNode == null) {
			return null;
		}
		int index = parentNode.children.indexOf(this);
		return index > 0 ? parentNode.children.get(index - 1) : null;
	}

	public Node getNextSibling() {
		if (parentNode == null) {
			return null;
		}
		int index = parentNode.children.indexOf(this);
		return index >= 0 && index + 1 < parentNode.children.size() ? parentNode.children.get(index + 1) : null;
	}

	/** The document the node belongs to, or null for a detached node. */
	public Document getDocument() {
		Node node = this;
		while (node != null && !(node instanceof Document)) {
			node = node.parentNode;
		}
		return (Document) node;
	}

	/** The nearest ancestor of the given node type, or null. */
	public CompositeNode getAncestor(int nodeType) {
		CompositeNode node = parentNode;
		while (node != null && node.getNodeType() != nodeType) {
			node = node.parentNode;
		}
		return node;
	}

	/** Takes the node out of its parent. */
	public void remove() {
		if (parentNode != null) {
			parentNode.children.remove(this);
			parentNode = null;
		}
	}

	/** The text of the node; paragraphs end with \r, cells with \u0007. */
	public String getText() {
		return ""; //$NON-NLS-1$
	}

	public boolean isComposite() {
		return false;
	}
}
