package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.query.DataRow;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * One row of a data query's result: the selected values in select order. Values are kept as
 * their text forms and converted on access.
 */
public interface IDataRow {

    /**
     * Creates rows.
     */
    interface Factory {
        /**
         * Returns a row over the values, which start at the given offset of the list.
         *
         * @param fields the descriptions of the selected values
         * @param namesToPositions the position of each value by its name
         */
        IDataRow newInstance(List fields, Map namesToPositions, List values, int offset);
    }

    /** The factory for rows. */
    Factory FACTORY = new Factory() {
        // The row reads its values from the offset onward in the given list, which it does not
        // own.
        public IDataRow newInstance(List fields, Map namesToPositions, List values, int offset) {
            // If rows of 3 selected values are packed back to back in one list, the second row
            // starts at offset 3 and the third at offset 6.
            return new DataRow(fields, namesToPositions, values, offset);
        }
    };

    /** Returns the number of values. */
    int size();

    /** Returns the value at the position as text; null when it has none. */
    String getString(int position);

    /** Returns the value at the position as a UUID. */
    UUID getUUID(int position);

    /** Returns the value of the given name as a UUID. */
    UUID getUUID(String name);

    /** Returns the value at the position as a boolean. */
    boolean getBoolean(int position);

    /** Returns the value at the position as a timestamp. */
    Timestamp getTimestamp(int position);

    /** Returns the value at the position as an int. */
    int getInt(int position);

    /** Returns the value at the position as a long. */
    long getLong(int position);
}
