package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A numbered (type 16) or bulleted (type 32) list of {@link ListItem}s. The document gives each
 * list its id when it is saved.
 */
public class List extends ContainerWordElement {

	/** Number formats of the levels of a numbered list: decimal, lower letter, lower roman. */
	private static final int[] NFC = { 0, 4, 2 };
	/** Bullets of the levels of a bulleted list and their fonts. */
	private static final String[] SYMBOLS = { "\uF0B7", "o", "\uF0A7" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Index-aligned with SYMBOLS: each bullet is drawn in the font at the same index.
	 */
	private static final String[] SYMBOL_FONTS = { "Symbol", "Courier New", "Wingdings" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private int type;
	/**
	 * 0 until WordDocument.write numbers the lists from 1 in document order.
	 */
	private int listId;

	public List(ContainerWordElement parent, int type) {
		super(parent);
		this.type = type;
	}

	protected boolean isBlock() {
		return true;
	}

	public int getType() {
		return type;
	}

	public int getListId() {
		return listId;
	}

	void setListId(int listId) {
		this.listId = listId;
	}

	/**
	 * The deepest level of this list's items.
	 */
	public int getMaxLevel() {
		// Starting at 0, a list without items reports level 0.
		int max = 0;
		for (WordElement child : getChildren()) {
			if (child instanceof ListItem)
				max = Math.max(max, ((ListItem) child).getLevel());
		}
		return max;
	}

	public int getNfc(int level) {
		// Levels cycle every three: level 3 is decimal again, level 4 lower letter.
		return NFC[level % NFC.length];
	}

	public String getSymbol(int level) {
		return SYMBOLS[level % SYMBOLS.length];
	}

	public String getSymbolFont(int level) {
		return SYMBOL_FONTS[level % SYMBOL_FONTS.length];
	}

	public void write(WordWriter writer) {
		for (WordElement child : getBlockChildren(false))
			child.write(writer);
	}
}
