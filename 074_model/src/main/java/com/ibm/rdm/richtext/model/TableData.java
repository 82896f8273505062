package com.ibm.rdm.richtext.model;

/**
 * A table cell holding block content, with navigation across rows and columns.
 */
public interface TableData extends BlockContainer {
	public abstract RGBColor getBackgroundColor();

	public abstract void setBackgroundColor(RGBColor value);
	
	/**
	 * The row that contains this cell.
	 */
	public abstract TableRow getRow();

	public abstract Table getTable();

	/**
	 * @return the next cell in the table, or null
	 */
	public abstract TableData findNextCellInTable();
	/**
	 * Returns the previous cell in the table; this may be in a previous row.
	 * @return the previous cell in the table, or null
	 */
	public abstract TableData findPreviousCellInTable();
	/**
	 * Glosses over rowspan (you should take it into account via the column).
	 * Doesn't find next cells in the column which don't actually correspond to cells in the model.
	 * @return TD in this cell's column for next row, or <code>null</code>
	 */
	public abstract TableData findNextCellInColumn();
	/**
	 * Mirror of findNextCellInColumn going up a row; returns null when there is none.
	 */
	public abstract TableData findPreviousCellInColumn();

	/**
	 * The column definition this cell lines up with.
	 */
	public abstract TableColumn getColumn();
	
	/**
	 * Zero-based index of this cell's column.
	 */
	public abstract int getColumnIndex();
}
