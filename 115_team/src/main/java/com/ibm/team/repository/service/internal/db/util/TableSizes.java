package com.ibm.team.repository.service.internal.db.util;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A snapshot of the number of rows of database tables: a data set of (table name, row count)
 * rows and the time the snapshot was started.
 */
public class TableSizes {

    private static final int COLUMN_TABLE = 0;
    private static final int COLUMN_ROWS = 1;

    /**
     * Set when the object is constructed, not when rows are added.
     */
    private final Date created = new Date();

    private final DataSet data = new DataSet("table sizes", Arrays.asList("table", "rows")); //$NON-NLS-1$ //$NON-NLS-2$

    /** The rows (table name, row count), to be filled by the one taking the snapshot. */
    public DataSet data() {
        return data;
    }

    /** When the snapshot was started. */
    public Date created() {
        return created;
    }

    /** The table names, in alphabetical order. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<String> tableNames() {
        // The cast is unchecked; it relies on the table column holding strings.
        return (List) data.toSortedDataSet(COLUMN_TABLE).columnAt(COLUMN_TABLE);
    }

    /** Prints "table TAB rows" lines sorted by table name. */
    public void printTabDelimitedOnSortByName(PrintStream out) {
        print(data.toSortedDataSet(COLUMN_TABLE), out);
    }

    /** Prints "table TAB rows" lines sorted by row count. */
    public void printTabDelimitedOnSortBySize(PrintStream out) {
        print(data.toSortedDataSet(COLUMN_ROWS), out);
    }

    private static void print(DataSet sorted, PrintStream out) {
        Iterator<DataSet.Row> it = sorted.iterator();
        while (it.hasNext()) {
            DataSet.Row row = it.next();
            // One line per row, with the table name and the count separated by a tab.
            out.println(row.get(COLUMN_TABLE) + "\t" + row.get(COLUMN_ROWS)); //$NON-NLS-1$
        }
    }
}
