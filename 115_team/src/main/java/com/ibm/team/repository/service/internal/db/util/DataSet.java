package com.ibm.team.repository.service.internal.db.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A named table of data held in memory: column names and rows of values (one value per column),
 * kept in the order they were added.
 */
public class DataSet {

    /**
     * One row of a data set.
     */
    public static class Row {
        private final Object[] values;

        Row(Object[] values) {
            // The array is not copied, so changing it changes the data set.
            this.values = values;
        }

        /** The value in the given column. */
        public Object get(int column) {
            return values[column];
        }
    }

    private final String name;

    private final List<String> columnNames;

    private final List<Object[]> rows = new ArrayList<Object[]>();

    public DataSet(String name, List<String> columnNames) {
        this.name = name;
        // The names are copied, so later changes to the caller's list do not reach the set.
        this.columnNames = new ArrayList<String>(columnNames);
    }

    public DataSet(String name, String[] columnNames) {
        this(name, Arrays.asList(columnNames));
    }

    /** The column names. */
    public List<String> metadata() {
        return Collections.unmodifiableList(columnNames);
    }

    /** The number of columns. */
    public int columnSize() {
        return columnNames.size();
    }

    /** Adds a row (one value per column). */
    public void add(Object[] row) {
        // A row must have exactly one value per column; a shorter or longer array is rejected.
        if (row.length != columnNames.size()) {
            throw new IllegalArgumentException("Row of " + row.length + " values for " + columnNames.size() + " columns"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        rows.add(row);
    }

    /** The rows, as arrays of values. */
    public List<Object[]> dataPoints() {
        // The list is read-only, but the arrays in it are the stored rows themselves.
        return Collections.unmodifiableList(rows);
    }

    /** The rows. */
    public Iterator<Row> iterator() {
        final Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(it.next());
            }

            public void remove() {
                // remove goes to the backing list, so it deletes the row from this data set.
                it.remove();
            }
        };
    }

    /** The values of one column, in row order. */
    public List<Object> columnAt(int column) {
        List<Object> values = new ArrayList<Object>(rows.size());
        for (Object[] row : rows) {
            values.add(row[column]);
        }
        return values;
    }

    /**
     * A copy with the rows sorted on the given column (values compared as they compare themselves;
     * nulls first).
     */
    public DataSet toSortedDataSet(final int column) {
        DataSet sorted = new DataSet(name, columnNames);
        // The copy shares the row arrays with this set; only their order is new.
        sorted.rows.addAll(rows);
        Collections.sort(sorted.rows, new Comparator<Object[]>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public int compare(Object[] a, Object[] b) {
                Object x = a[column];
                Object y = b[column];
                if (x == null || y == null) {
                    // Nulls sort first: null against 3 gives -1, and 3 against null gives 1.
                    // Non-null values must be Comparable with each other, or the sort throws
                    // ClassCastException.
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return ((Comparable) x).compareTo(y);
            }
        });
        return sorted;
    }
}
