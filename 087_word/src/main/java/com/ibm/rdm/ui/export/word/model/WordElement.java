package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * One element of a Word document being built before it is saved. The parent is the container the
 * element was last added to (or, until then, the one it was created for).
 */
public abstract class WordElement {

	private ContainerWordElement parent;

	public WordElement(ContainerWordElement parent) {
		this.parent = parent;
	}

	public ContainerWordElement getParent() {
		return parent;
	}

	/**
	 * Package-private: only ContainerWordElement.add moves an element.
	 */
	void setParent(ContainerWordElement parent) {
		this.parent = parent;
	}

	/**
	 * Block elements (paragraphs, lists, tables) stand on their own in the body; the others
	 * (runs, text, breaks, images, hyperlinks) must sit inside a paragraph.
	 */
	protected boolean isBlock() {
		return false;
	}

	/**
	 * Writes this element, and what it holds, with the given writer.
	 */
	public abstract void write(WordWriter writer);

	/**
	 * Writes an element that needs a run around it (text, breaks) inside one when its container
	 * is not a run.
	 */
	protected void writeInRun(WordWriter writer, Runnable content) {
		// Only a direct Run parent provides the run; text in a paragraph or inline group gets a
		// bare run without formatting.
		boolean inRun = getParent() instanceof Run;
		if (!inRun)
			writer.startRun();
		content.run();
		if (!inRun)
			writer.endRun();
	}
}
