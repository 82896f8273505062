/*
 * Checks TableSizes and the DataSet and DbUtil helpers behind it. A snapshot is built by adding
 * rows of table name and row count straight into data(). The print methods write one tab-separated
 * line per table, sorted by name or by size, without reordering the snapshot's own rows.
 */
package com.ibm.team.repository.service.internal.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TableSizesTest {

    private static TableSizes snapshot() {
        TableSizes sizes = new TableSizes();
        sizes.data().add(new Object[] { "REPOSITORY.ITEM_STATES", 30 });
        sizes.data().add(new Object[] { "REPOSITORY.CONTENT", 5 });
        sizes.data().add(new Object[] { "REPOSITORY.ITEM_TYPES", 12 });
        return sizes;
    }

    private static String print(TableSizes sizes, boolean byName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true);
        if (byName) {
            sizes.printTabDelimitedOnSortByName(out);
        } else {
            sizes.printTabDelimitedOnSortBySize(out);
        }
        // Carriage returns are stripped so the expected text matches whatever line separator the
        // platform writes.
        return bytes.toString().replace("\r", "");
    }

    @Test
    void printsTheSnapshotSortedByNameOrBySize() {
        TableSizes sizes = snapshot();
        assertEquals("REPOSITORY.CONTENT\t5\nREPOSITORY.ITEM_STATES\t30\nREPOSITORY.ITEM_TYPES\t12\n", print(sizes, true));
        // By size, the rows come out in ascending count: 5, 12, 30.
        assertEquals("REPOSITORY.CONTENT\t5\nREPOSITORY.ITEM_TYPES\t12\nREPOSITORY.ITEM_STATES\t30\n", print(sizes, false));
        assertEquals(Arrays.asList("REPOSITORY.CONTENT", "REPOSITORY.ITEM_STATES", "REPOSITORY.ITEM_TYPES"), sizes.tableNames());
        // sorting makes a copy: the snapshot keeps the order the rows came in
        assertEquals(Arrays.asList(30, 5, 12), sizes.data().columnAt(1));
    }

    @Test
    void aRowMustHaveOneValuePerColumn() {
        DataSet data = new DataSet("sizes", new String[] { "table", "rows" });
        assertThrows(IllegalArgumentException.class, () -> data.add(new Object[] { "T" }));
    }

    @Test
    void compoundNamesSplitOnlyAtDotsOutsideQuotes() {
        assertEquals(Arrays.asList("SCHEMA", "TABLE"), DbUtil.compondNamesFrom("SCHEMA.TABLE"));
        // The dot inside the quoted part is not a split point, and the quotes stay on the name.
        assertEquals(Arrays.asList("\"a.b\"", "C"), DbUtil.compondNamesFrom("\"a.b\".C"));
        assertEquals("S.T", DbUtil.qualifiedTableName("T", "S"));
        assertEquals("T", DbUtil.qualifiedTableName("T", null));
    }

    @Test
    void anExceptionChainIsReportedWhole() {
        SQLException first = new SQLException("batch failed", "22001", -302);
        first.setNextException(new SQLException("value too long", "22001", -433));
        // Each exception in the chain is written as its message, SQLSTATE and error code, and the
        // entries are joined with "; ".
        assertEquals("batch failed (SQLSTATE 22001, error code -302); value too long (SQLSTATE 22001, error code -433)",
            DbUtil.sqlExceptionString(first));
    }
}
