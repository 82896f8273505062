package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

import java.util.ArrayList;

/**
 * One item of a {@link List}: its inline children make the item's paragraph; block children
 * (nested lists, tables) follow it.
 */
public class ListItem extends ContainerWordElement {

	/**
	 * The level picks the number format and bullet through List.getNfc and getSymbol.
	 */
	private int level = 0;
	private int indentation = 0;

	public ListItem(ContainerWordElement parent) {
		super(parent);
	}

	/**
	 * An item of the given list showing the given text.
	 */
	public static ListItem createSimpleListItem(List list, String text) {
		return createSimpleListItem(list, text, 0);
	}

	/**
	 * An item of the given list, at the given level, showing the given text.
	 */
	public static ListItem createSimpleListItem(List list, String text, int level) {
		ListItem item = new ListItem(list);
		item.setLevel(level);
		Run run = new Run(item);
		item.add(run);
		run.add(new Text(run, text));
		return item;
	}

	protected boolean isBlock() {
		return true;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getIndentation() {
		return indentation;
	}

	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}

	public void write(WordWriter writer) {
		java.util.List<WordElement> inlines = new ArrayList<WordElement>();
		java.util.List<WordElement> blocks = new ArrayList<WordElement>();
		for (WordElement child : getChildren()) {
			if (child.isBlock())
				blocks.add(child);
			else
				inlines.add(child);
		}
		// Only an item held directly by a List is written as a numbered or bulleted item; anywhere
		// else it becomes a plain indented paragraph.
		if (getParent() instanceof List) {
			List list = (List) getParent();
			writer.writeListItem(level, list.getListId(), list.getType(), inlines, indentation);
		} else {
			writer.startParagraph(indentation);
			for (WordElement inline : inlines)
				inline.write(writer);
			writer.endParagraph();
		}
		// Block children are written after the item's paragraph is closed, so a nested list
		// follows its parent item.
		for (WordElement block : blocks)
			block.write(writer);
	}
}
