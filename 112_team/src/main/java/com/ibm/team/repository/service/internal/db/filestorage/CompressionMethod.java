package com.ibm.team.repository.service.internal.db.filestorage;

/**
 * How the bytes of a stored content are kept: as they are, gzipped, or as a delta against the
 * content named as its delta parent. The column value is what the content storage table holds.
 */
public enum CompressionMethod {
    /**
     * These values are kept in stored rows, so changing one breaks reading existing content.
     */
    RAW(0),
    GZIP(1),
    DELTA(2);

    private final int columnValue;

    private CompressionMethod(int columnValue) {
        this.columnValue = columnValue;
    }

    public int columnValue() {
        return columnValue;
    }

    /**
     * Returns the method stored as the given column value.
     */
    public static CompressionMethod getCompressionMethod(int columnValue) {
        for (CompressionMethod method : values()) {
            if (method.columnValue == columnValue) {
                return method;
            }
        }
        // A value of no method, such as 3, throws IllegalArgumentException.
        throw new IllegalArgumentException("Unknown compression method: " + columnValue); //$NON-NLS-1$
    }
}
