package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A Word element that holds other elements, written in the order they were added.
 */
public abstract class ContainerWordElement extends WordElement {

	private final List<WordElement> children = new ArrayList<WordElement>();

	public ContainerWordElement(ContainerWordElement parent) {
		super(parent);
	}

	public void add(WordElement element) {
		// Re-parenting keeps getParent in line with the container that writes the element, which
		// writeInRun and ListItem rely on.
		element.setParent(this);
		children.add(element);
	}

	public List<WordElement> getChildren() {
		return children;
	}

	/**
	 * The children as block elements: consecutive non-block children are put together into one
	 * plain paragraph, and an empty container gives one empty paragraph when
	 * <code>atLeastOne</code> is set (Word needs a paragraph in a table cell).
	 */
	protected List<WordElement> getBlockChildren(boolean atLeastOne) {
		List<WordElement> blocks = new ArrayList<WordElement>();
		InlineGroup group = null;
		for (WordElement child : children) {
			if (child.isBlock()) {
				// Resetting the group splits inline children separated by a block: [run, table,
				// run] gives paragraph, table, paragraph.
				group = null;
				blocks.add(child);
			} else {
				if (group == null) {
					group = new InlineGroup(this);
					blocks.add(group);
				}
				group.elements.add(child);
			}
		}
		if (blocks.isEmpty() && atLeastOne)
			blocks.add(new InlineGroup(this));
		return blocks;
	}

	/**
	 * Writes the inline children inside the paragraph already started by the caller and returns
	 * the block children, which the caller writes after closing its paragraph.
	 */
	protected List<WordElement> writeInlineChildren(WordWriter writer) {
		// Block children cannot go inside the paragraph the caller has open, so they are only
		// collected here.
		List<WordElement> blocks = new ArrayList<WordElement>();
		for (WordElement child : children) {
			if (child.isBlock())
				blocks.add(child);
			else
				child.write(writer);
		}
		return blocks;
	}

	/**
	 * A plain paragraph around inline elements that stand directly in a block container.
	 */
	private static class InlineGroup extends WordElement {
		/**
		 * The grouped elements keep the container as their parent, so loose text still gets a run
		 * of its own.
		 */
		final List<WordElement> elements = new ArrayList<WordElement>();

		InlineGroup(ContainerWordElement parent) {
			super(parent);
		}

		protected boolean isBlock() {
			return true;
		}

		public void write(WordWriter writer) {
			writer.startParagraph();
			for (WordElement element : elements)
				element.write(writer);
			writer.endParagraph();
		}
	}
}
