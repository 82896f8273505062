package com.ibm.rdm.draw2d.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Places the cells of a {@link FlowTable} in rows and columns. A column takes the width its cells'
 * constraints give, in pixels ("120") or as a share of the available width ("30%"); columns without
 * a width share what is left. No column gets narrower than its widest word. A row is as tall as its
 * tallest cell, or as its height constraint when that is more. The positions of columns and rows
 * are kept, relative to the table's client area, in {@link #getColumns()} and {@link #getRows()}.
 */
public class FlowTableLayout implements LayoutManager {

	/**
	 * A cell's place in the grid and its column width. Only the first cell of a column with a
	 * usable width sets that width.
	 */
	public static class CellConstraints {
		private final int row;

		private final int column;

		private final String width;

		/**
		 * Read with a total of 0, so a percentage here always gives 0.
		 */
		private String rowHeight;

		public CellConstraints(int row, int column, String width) {
			this.row = row;
			this.column = column;
			this.width = width;
		}

		public void setRowHeight(String rowHeight) {
			this.rowHeight = rowHeight;
		}
	}

	public static class ColumnData {
		int x;

		int width;

		int min;

		/** Left edge relative to the table's client area. */
		public int getX() {
			return x;
		}

		public int getWidth() {
			return width;
		}

		/** The narrowest width the column's cells allow. */
		public int getMin() {
			return min;
		}
	}

	public static class RowData {
		int y;

		int height;

		/** Top edge relative to the table's client area. */
		public int getY() {
			return y;
		}

		public int getHeight() {
			return height;
		}
	}

	/** Widths from here on are taken as no limit. */
	static final int UNBOUNDED = Integer.MAX_VALUE / 8;

	private final Map<IFigure, CellConstraints> constraints = new HashMap<IFigure, CellConstraints>();

	private List<ColumnData> columns = new ArrayList<ColumnData>();

	private List<RowData> rows = new ArrayList<RowData>();

	public List<ColumnData> getColumns() {
		return columns;
	}

	public List<RowData> getRows() {
		return rows;
	}

	public Object getConstraint(IFigure child) {
		return constraints.get(child);
	}

	public void setConstraint(IFigure child, Object constraint) {
		if (constraint instanceof CellConstraints)
			constraints.put(child, (CellConstraints) constraint);
	}

	public void remove(IFigure child) {
		constraints.remove(child);
	}

	public void invalidate() {
	}

	/**
	 * The cells are placed when the page lays out its flow, see {@link #layoutTable}.
	 */
	public void layout(IFigure container) {
	}

	public Dimension getPreferredSize(IFigure container, int wHint, int hHint) {
		// Reports the size layoutTable gave the table through its bounds.
		return container.getBounds().getSize();
	}

	public Dimension getMinimumSize(IFigure container, int wHint, int hHint) {
		return getPreferredSize(container, wHint, hHint);
	}

	/**
	 * Parses a width or height of pixels or, ending with '%', a share of the given total; returns
	 * -1 when there is none.
	 */
	static int parseLength(String value, int total) {
		if (value == null)
			return -1;
		String v = value.trim();
		try {
			if (v.endsWith("%")) //$NON-NLS-1$
				return (int) (total * Double.parseDouble(v.substring(0, v.length() - 1).trim()) / 100);
			if (v.endsWith("px")) //$NON-NLS-1$
				v = v.substring(0, v.length() - 2).trim();
			return (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Places the cells in the table's client area and returns the size they take.
	 */
	Dimension layoutTable(FlowTable table, int available) {
		List<BlockFlow> cells = new ArrayList<BlockFlow>();
		int numColumns = 0, numRows = 0;
		for (Object child : table.getChildren()) {
			CellConstraints c = constraints.get(child);
			// Children without CellConstraints, or that are not BlockFlows, are skipped and left
			// unplaced.
			if (c == null || !(child instanceof BlockFlow))
				continue;
			cells.add((BlockFlow) child);
			// The grid size comes from the highest indexes; a cell at row 2, column 1 makes 3 rows
			// and 2 columns. A column without cells still takes a share of the free width.
			numColumns = Math.max(numColumns, c.column + 1);
			numRows = Math.max(numRows, c.row + 1);
		}
		// Without a width to share (the page asks for its natural size), columns sized in percent or
		// not at all are as wide as their content.
		boolean unbounded = available >= UNBOUNDED;
		int[] widths = new int[numColumns];
		int[] mins = new int[numColumns];
		java.util.Arrays.fill(widths, -1);
		for (BlockFlow cell : cells) {
			CellConstraints c = constraints.get(cell);
			// A width that fails to parse gives -1, so a later cell of the column can still set
			// it. When unbounded, percentages and missing widths are ignored.
			if (widths[c.column] == -1 && !(unbounded && (c.width == null || c.width.trim().endsWith("%")))) //$NON-NLS-1$
				widths[c.column] = parseLength(c.width, available);
			// When unbounded the minimum is the cell's natural width, so percent and free columns
			// become as wide as their content.
			mins[c.column] = Math.max(mins[c.column], unbounded ? cell.layoutContent(available)[0] : cell
					.getMinimumContentWidth());
		}
		int fixed = 0, free = 0;
		for (int i = 0; i < numColumns; i++) {
			if (widths[i] >= 0)
				fixed += Math.max(widths[i], mins[i]);
			else
				free++;
		}
		List<ColumnData> newColumns = new ArrayList<ColumnData>();
		int left = 0;
		for (int i = 0; i < numColumns; i++) {
			// For example, with 500 available and fixed columns of 100 and 150, two free columns
			// get (500 - 250) / 2 = 125 each. When the fixed columns exceed the width, free
			// columns get 0 and then their minimum. free is never 0 here, because this branch
			// counted the column.
			int width = widths[i] >= 0 ? widths[i] : unbounded ? 0 : Math.max(0, available - fixed) / free;
			ColumnData column = new ColumnData();
			column.x = left;
			// A column is never narrower than its minimum, so the table may grow wider than
			// available.
			column.width = Math.max(width, mins[i]);
			column.min = mins[i];
			newColumns.add(column);
			left += column.width;
		}
		List<RowData> newRows = new ArrayList<RowData>();
		int top = 0;
		for (int r = 0; r < numRows; r++) {
			int height = 0;
			for (BlockFlow cell : cells) {
				CellConstraints c = constraints.get(cell);
				if (c.row != r)
					continue;
				ColumnData column = newColumns.get(c.column);
				// Each cell is laid out at its column width to learn its height. The loop below
				// then stretches every cell of the row to the tallest.
				cell.layoutBlock(column.x, top, column.width);
				height = Math.max(height, cell.getBounds().height);
				// A row height only raises the row; a smaller one, or none (-1), changes nothing.
				height = Math.max(height, parseLength(c.rowHeight, 0));
			}
			for (BlockFlow cell : cells) {
				CellConstraints c = constraints.get(cell);
				if (c.row == r) {
					Rectangle b = cell.getBounds().getCopy();
					b.height = height;
					cell.setBounds(b);
				}
			}
			RowData row = new RowData();
			row.y = top;
			row.height = height;
			newRows.add(row);
			top += height;
		}
		// The lists are replaced rather than changed, so lists handed out earlier by getColumns
		// and getRows keep the old grid.
		columns = newColumns;
		rows = newRows;
		// The sum of column widths by the sum of row heights; FlowTable adds its insets to this.
		return new Dimension(left, top);
	}
}
