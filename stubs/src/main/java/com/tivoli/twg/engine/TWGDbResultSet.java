/*
 * Stand-in for com.tivoli.twg.engine.TWGDbResultSet of the systems-management server, which can't be had.
 * The rows a query returned: named columns and rows of values, with a cursor.
 * Columns are numbered from 1; setPosition(0) puts the cursor before the first row, so next() moves
 * onto it, and setPosition(1) puts it on the first row.
 */
package com.tivoli.twg.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TWGDbResultSet implements Serializable {
	private final String[] columnNames;
	private final int[] columnTypes;
	private final List rows = new ArrayList();
	private int position = 0;

	public TWGDbResultSet(String[] columnNames, int[] columnTypes) {
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
	}

	public void addRow(Object[] row) {
		rows.add(row);
	}

	public int getNumOfRows() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int[] getColumnTypes() {
		return columnTypes;
	}

	public void setPosition(int p) {
		position = p;
	}

	public boolean next() {
		if (position >= rows.size())
			return false;
		position++;
		return true;
	}

	public int findColumn(String name) throws TWGDbException {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equalsIgnoreCase(name) || columnNames[i].toUpperCase().endsWith("." + name.toUpperCase()))
				return i + 1;
		}
		throw new TWGDbException("no column " + name);
	}

	private Object[] row() throws TWGDbNoMoreRowException {
		if (position < 1 || position > rows.size())
			throw new TWGDbNoMoreRowException("no current row");
		return (Object[]) rows.get(position - 1);
	}

	public Object getObject(int column) throws TWGDbNoMoreRowException {
		return row()[column - 1];
	}

	public String getString(int column) throws TWGDbNoMoreRowException {
		Object o = getObject(column);
		return o == null ? null : o.toString();
	}

	public String getString(String column) throws TWGDbException {
		return getString(findColumn(column));
	}

	public int getInt(String column) throws TWGDbException {
		Object o = getObject(findColumn(column));
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
	}
}
