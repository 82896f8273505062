/*
 * Reads typed values for one row out of a value list that may hold several rows, starting at a
 * fixed offset. Every typed getter goes through getString, which turns the stored object into
 * text, and then parses that text.
 */
package com.ibm.team.repository.common.internal.query;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * A row of a data query's result over a list of values in text form. Timestamps are kept as
 * their epoch milliseconds, booleans as "true"/"false" or 1/0.
 */
public class DataRow implements IDataRow {

    private final List fields;
    private final Map namesToPositions;
    private final List values;
    /**
     * Index in values of this row's first value, so position p reads values.get(offset + p).
     */
    private final int offset;

    public DataRow(List fields, Map namesToPositions, List values, int offset) {
        this.fields = fields;
        this.namesToPositions = namesToPositions;
        this.values = values;
        this.offset = offset;
    }

    public int size() {
        // Without fields, the row runs to the end of the list: 10 values with offset 4 give 6.
        return fields == null ? values.size() - offset : fields.size();
    }

    public String getString(int position) {
        Object value = values.get(offset + position);
        return value == null ? null : value.toString();
    }

    public UUID getUUID(int position) {
        String value = getString(position);
        return value == null ? null : UUID.valueOf(value);
    }

    public UUID getUUID(String name) {
        // A null map and an unknown name both lead to the exception.
        Object position = namesToPositions == null ? null : namesToPositions.get(name);
        if (position == null) {
            throw new IllegalArgumentException("No value named " + name); //$NON-NLS-1$
        }
        return getUUID(((Integer) position).intValue());
    }

    public boolean getBoolean(int position) {
        String value = getString(position);
        // Case is ignored for "true" only; null and any other text give false.
        return value != null && ("true".equalsIgnoreCase(value) || "1".equals(value)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public Timestamp getTimestamp(int position) {
        String value = getString(position);
        return value == null ? null : new Timestamp(Long.parseLong(value));
    }

    public int getInt(int position) {
        // A null value makes parseInt throw a NumberFormatException rather than return a default.
        return Integer.parseInt(getString(position));
    }

    public long getLong(int position) {
        return Long.parseLong(getString(position));
    }
}
