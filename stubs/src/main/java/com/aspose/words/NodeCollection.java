/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

import java.util.Iterator;
import java.util.List;

/** A list of nodes taken from the tree when it was asked for. */
public class NodeCollection implements Iterable<Node> {

	private final List<Node> nodes;

	NodeCollection(List<Node> nodes) {
		// Snapshot here; Aspose.Words' collection is live.
		this.nodes = nodes;
	}

	public int getCount() {
		return nodes.size();
	}

	public Node get(int index) {
		return nodes.get(index);
	}

	public Iterator<Node> iterator() {
		return nodes.iterator();
	}

	public Node[] toArray() {
		return nodes.toArray(new Node[nodes.size()]);
	}
}
