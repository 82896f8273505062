package com.ibm.team.repository.service.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.nls.Messages;

/**
 * Copies bytes from a stream to another.
 */
public class BytePump {

    private static final int BUFFER_SIZE = 8192;

    /**
     * One buffer per instance: concurrent pumps on the same instance would write into the same
     * buffer.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * Copies the given number of bytes, or all bytes to the end of the stream when the length is
     * negative. Neither stream is closed.
     * 
     * @throws IOException when the stream ends before the given number of bytes
     */
    public void pump(InputStream in, OutputStream out, long length) throws IOException {
        // A negative length copies to the end of the stream and never fails for being short.
        if (length < 0) {
            for (int r; (r = in.read(buffer)) != -1;) {
                out.write(buffer, 0, r);
            }
            return;
        }
        long left = length;
        while (left > 0) {
            // Read no more than is left, so no byte past the length is consumed. The cast is safe
            // because the minimum is at most 8192.
            int r = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (r == -1) {
                throw new IOException(Messages.getServerString("ContentService.PrematureEndOfFile")); //$NON-NLS-1$
            }
            out.write(buffer, 0, r);
            left -= r;
        }
    }

    /**
     * Copies the bytes of the content (gzipped content inflated) to the stream.
     */
    public void pumpFromContent(StoredContent content, OutputStream out) throws IOException {
        pump(content.contentStream(), out, content.size());
    }
}
