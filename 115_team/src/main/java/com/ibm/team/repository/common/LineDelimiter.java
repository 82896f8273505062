package com.ibm.team.repository.common;

/**
 * The line delimiter of text content. Content stored with a delimiter other than
 * {@link #LINE_DELIMITER_NONE} has its line ends converted to that delimiter; the ordinal is the
 * value kept in the database and on the wire.
 */
public enum LineDelimiter {
    /** The content is stored as given. */
    LINE_DELIMITER_NONE,
    /** The line delimiter of the platform the content is read on. */
    LINE_DELIMITER_PLATFORM,
    /** Line feed. */
    LINE_DELIMITER_LF,
    /** Carriage return followed by line feed. */
    LINE_DELIMITER_CRLF,
    /** Carriage return. */
    LINE_DELIMITER_CR;

    /**
     * @return the value kept in the database for this delimiter
     */
    public int columnValue() {
        // The ordinal is the stored and transmitted value, so constants may only be added at the
        // end. Reordering or inserting one would change what stored values mean.
        return ordinal();
    }

    /**
     * Returns the delimiter kept under the given stored value.
     *
     * @throws IllegalArgumentException if no delimiter has that value
     */
    public static LineDelimiter getLineDelimiter(int value) {
        LineDelimiter[] all = values();
        // Any value outside 0 to 4 is rejected rather than mapped to a default.
        if (value < 0 || value >= all.length) {
            throw new IllegalArgumentException("Unknown line delimiter: " + value); //$NON-NLS-1$
        }
        return all[value];
    }
}
