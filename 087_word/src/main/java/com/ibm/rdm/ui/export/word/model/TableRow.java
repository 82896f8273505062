package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A row of a {@link Table}, holding its cells.
 */
public class TableRow extends ContainerWordElement {

	public TableRow(ContainerWordElement parent) {
		super(parent);
	}

	protected boolean isBlock() {
		return true;
	}

	public void write(WordWriter writer) {
		// All children are passed as they are; the writer decides how each is written.
		writer.writeTableRow(getChildren());
	}
}
