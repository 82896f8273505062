/*
 * Serves a content from a file opened read-only when the source is made; each read seeks to the
 * requested position before reading, and close closes the file and, when asked at construction,
 * deletes it.
 */
package com.ibm.team.repository.common.internal.content;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A content held in a file; a temporary file can be deleted when the source is closed.
 */
public class FileContentSource implements RandomAccessContentSource {

    private final File file;
    private final boolean deleteOnClose;
    private final RandomAccessFile access;

    public FileContentSource(File file, boolean deleteOnClose) throws IOException {
        this.file = file;
        this.deleteOnClose = deleteOnClose;
        this.access = new RandomAccessFile(file, "r"); //$NON-NLS-1$
    }

    public long length() throws IOException {
        return access.length();
    }

    public int read(long position, byte[] b, int off, int len) throws IOException {
        // A position at or past the current length gives -1 without seeking.
        if (position >= access.length()) {
            return -1;
        }
        access.seek(position);
        // May return fewer than len bytes; callers loop until they have what they need.
        return access.read(b, off, len);
    }

    public void close() throws IOException {
        // The finally makes the delete run even when closing the file fails.
        try {
            access.close();
        } finally {
            if (deleteOnClose) {
                file.delete();
            }
        }
    }
}
