package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

import java.util.ArrayList;

/**
 * A table: its columns (sizes) and rows.
 */
public class Table extends ContainerWordElement {

	private final java.util.List<TableColumn.ColumnSize> columnSizes = new ArrayList<TableColumn.ColumnSize>();

	public Table(ContainerWordElement parent) {
		super(parent);
	}

	protected boolean isBlock() {
		return true;
	}

	public java.util.List<TableColumn.ColumnSize> getColumnSizes() {
		return columnSizes;
	}

	/**
	 * The size of the column at the given index, or <code>null</code> if the table has no such
	 * column.
	 */
	public TableColumn.ColumnSize getColumnSize(int index) {
		// Guards rows with more cells than sized columns; such a cell falls back to width 0.
		if (index < 0 || index >= columnSizes.size())
			return null;
		return columnSizes.get(index);
	}

	public void write(WordWriter writer) {
		java.util.List<WordElement> rows = new ArrayList<WordElement>();
		for (WordElement child : getChildren()) {
			// Only rows are written; sizes come from columnSizes, not from TableColumn children.
			if (child instanceof TableRow)
				rows.add(child);
		}
		writer.writeTable(rows, columnSizes);
	}
}
