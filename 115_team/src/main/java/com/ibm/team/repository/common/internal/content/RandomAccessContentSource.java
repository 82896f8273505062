package com.ibm.team.repository.common.internal.content;

import java.io.IOException;

/**
 * The bytes of a content, readable at any position.
 */
public interface RandomAccessContentSource {

    /**
     * Returns the number of bytes of the content.
     */
    long length() throws IOException;

    /**
     * Reads up to <code>len</code> bytes starting at the given position of the content into the
     * array, and returns how many were read, or -1 when the position is at or past the end.
     */
    int read(long position, byte[] b, int off, int len) throws IOException;

    /**
     * Releases what the source holds.
     */
    void close() throws IOException;
}
