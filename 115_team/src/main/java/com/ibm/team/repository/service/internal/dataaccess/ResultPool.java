package com.ibm.team.repository.service.internal.dataaccess;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shares equal query result rows: {@link #get(Object[])} returns the row the pool already holds
 * when an equal one (element by element) was seen before, otherwise it keeps and returns the given
 * row. The pool keeps the most recently used {@link #DEFAULT_CAPACITY} rows.
 */
public class ResultPool {

    public static final int DEFAULT_CAPACITY = 10000;

    /** A row with value equality. */
    private static final class RowKey {
        final Object[] row;
        final int hash;

        RowKey(Object[] row) {
            this.row = row;
            this.hash = Arrays.deepHashCode(row);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // The stored hashes are compared first, so deepEquals runs only on likely matches.
            return obj instanceof RowKey && ((RowKey) obj).hash == hash && Arrays.deepEquals(((RowKey) obj).row, row);
        }
    }

    private final Map<RowKey, Object[]> rows;

    public ResultPool() {
        this(DEFAULT_CAPACITY);
    }

    public ResultPool(final int capacity) {
        // Access order is true, so a get counts as a use. Once a put brings the size to capacity +
        // 1 (10001 by default), the least recently used row is dropped.
        rows = new LinkedHashMap<RowKey, Object[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<RowKey, Object[]> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * @param row a result row (null is returned as is)
     * @return the pooled row equal to the given one, or the given row, now pooled
     */
    public synchronized Object[] get(Object[] row) {
        if (row == null) {
            return null;
        }
        // The hash is computed once, over the whole row. A row must not change after it is pooled,
        // or its key no longer finds it.
        RowKey key = new RowKey(row);
        Object[] pooled = rows.get(key);
        if (pooled != null) {
            return pooled;
        }
        rows.put(key, row);
        return row;
    }
}
