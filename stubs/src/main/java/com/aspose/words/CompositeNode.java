/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/** A node that holds other nodes. */
public abstract class CompositeNode extends Node {

	final List<Node> children = new ArrayList<Node>();

	@Override
	public boolean isComposite() {
		return true;
	}

	/** The direct children, of any type. */
	public NodeCollection getChildNodes() {
		// This is a copy. Aspose.Words returns a live collection that follows later changes.
		return new NodeCollection(new ArrayList<Node>(children));
	}

	/**
	 * The children of the given type (NodeType.ANY for all); with isDeep, all descendants of that
	 * type in document order.
	 */
	public NodeCollection getChildNodes(int nodeType, boolean isDeep) {
		List<Node> result = new ArrayList<Node>();
		collect(this, nodeType, isDeep, result);
		return new NodeCollection(result);
	}

	private static void collect(CompositeNode node, int nodeType, boolean isDeep, List<Node> result) {
		for (Node child : node.children) {
			if (nodeType == NodeType.ANY || child.getNodeType() == nodeType) {
				result.add(child);
			}
			if (isDeep && child instanceof CompositeNode) {
				collect((CompositeNode) child, nodeType, isDeep, result);
			}
		}
	}

	public Node getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	public Node getLastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public boolean hasChildNodes() {
		return !children.isEmpty();
	}

	public Node appendChild(Node node) {
		// Unlike Aspose.Words, there is no check of the child type or the owning document.
		node.remove();
		node.parentNode = this;
		children.add(node);
		return node;
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (Node child : children) {
			sb.append(child.getText());
		}
		return sb.toString();
	}

	/** Visits the children in order; returns STOP when the visitor stopped. */
	protected int acceptChildren(DocumentVisitor visitor) throws Exception {
		for (Node child : new ArrayList<Node>(children)) {
			if (child.accept(visitor) == VisitorAction.STOP) {
				return VisitorAction.STOP;
			}
		}
		return VisitorAction.CONTINUE;
	}

	/** The common start / children / end walk of composite nodes. */
	protected int acceptComposite(DocumentVisitor visitor, int startAction) throws Exception {
		if (startAction == VisitorAction.STOP) {
			return VisitorAction.STOP;
		}
		if (startAction == VisitorAction.SKIP_THIS_NODE) {
			return VisitorAction.CONTINUE;
		}
		if (acceptChildren(visitor) == VisitorAction.STOP) {
			return VisitorAction.STOP;
		}
		return acceptEnd(visitor) == VisitorAction.STOP ? VisitorAction.STOP : VisitorAction.CONTINUE;
	}

	/** Calls the visitor's end method for this node. */
	protected abstract int acceptEnd(DocumentVisitor visitor) throws Exception;
}
