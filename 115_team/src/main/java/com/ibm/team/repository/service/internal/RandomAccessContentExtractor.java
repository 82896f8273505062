package com.ibm.team.repository.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.ibm.team.repository.common.internal.content.ByteArrayContentSource;
import com.ibm.team.repository.common.internal.content.FileContentSource;
import com.ibm.team.repository.common.internal.content.RandomAccessContentSource;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;

/**
 * Copies a stored (not delta compressed) content where it can be read at any position: into
 * memory when it is small enough, else into a temporary file that is deleted when the source is
 * closed.
 */
public class RandomAccessContentExtractor implements IStoredContentExtractor {

    private final long maximumInMemorySize;
    private final int bufferSize;
    private final File tempDir;
    private RandomAccessContentSource source;

    public RandomAccessContentExtractor(long maximumInMemorySize, int bufferSize, File tempDir) {
        this.maximumInMemorySize = maximumInMemorySize;
        this.bufferSize = bufferSize;
        this.tempDir = tempDir;
    }

    public void extract(StoredContent content) throws IOException {
        long size = content.size();
        // The second test keeps the cast to int valid, so a size at or above Integer.MAX_VALUE
        // goes to a file whatever the limit. With a limit of 1048576, a 4096-byte content stays in
        // memory and a 2 MB one goes to a file.
        if (size <= maximumInMemorySize && size < Integer.MAX_VALUE) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size);
            new BytePump().pumpFromContent(content, bytes);
            source = new ByteArrayContentSource(bytes.toByteArray());
        } else {
            if (tempDir != null) {
                // createTempFile fails when the directory does not exist. With no directory given,
                // it uses the system temporary directory.
                tempDir.mkdirs();
            }
            File file = File.createTempFile("content", ".tmp", tempDir); //$NON-NLS-1$ //$NON-NLS-2$
            OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(file), bufferSize);
            try {
                new BytePump().pumpFromContent(content, out);
            } catch (IOException e) {
                out.close();
                file.delete();
                throw e;
            }
            out.close();
            // From here the source owns the file, and closing the source removes it.
            source = new FileContentSource(file, true);
        }
    }

    /**
     * Returns the source of the extracted content; the caller closes it.
     */
    public RandomAccessContentSource contentSource() {
        // Null until extract succeeds. A second extract replaces the source without closing the
        // first.
        return source;
    }
}
