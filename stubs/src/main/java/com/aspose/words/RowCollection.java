/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The rows of a table. */
public class RowCollection {

	private final NodeCollection rows;

	RowCollection(NodeCollection rows) {
		this.rows = rows;
	}

	public int getCount() {
		return rows.getCount();
	}

	public Row get(int index) {
		return (Row) rows.get(index);
	}
}
