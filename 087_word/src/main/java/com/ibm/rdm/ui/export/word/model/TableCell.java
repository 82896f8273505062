package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A cell of a {@link TableRow}, with the size of its column and an optional background color.
 */
public class TableCell extends ContainerWordElement {

	private TableColumn.ColumnSize columnSize;
	private RGBColor backgroundColor;

	/**
	 * columnSize may be null; write then uses a width of 0.
	 */
	public TableCell(ContainerWordElement parent, TableColumn.ColumnSize columnSize, RGBColor backgroundColor) {
		super(parent);
		this.columnSize = columnSize;
		this.backgroundColor = backgroundColor;
	}

	protected boolean isBlock() {
		return true;
	}

	public void write(WordWriter writer) {
		// a cell of a column the table does not size gets Word's automatic width
		TableColumn.ColumnSize size = columnSize != null ? columnSize : new TableColumn.ColumnSize(0);
		// true: an empty cell still gets one empty paragraph, and loose inline content is wrapped
		// in paragraphs.
		writer.writeTableCell(getBlockChildren(true), size, backgroundColor);
	}
}
