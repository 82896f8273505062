package com.ibm.team.repository.service.internal.db.filestorage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.zip.GZIPInputStream;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

/**
 * A row of the content storage: the metadata of a content and, when read with its bytes, the
 * stream of the stored bytes. {@link #getContentStream()} gives the bytes as stored (storedSize
 * of them); {@link #contentStream()} gives gzipped content already inflated, so its bytes are the
 * content (size of them), or for delta content the delta.
 */
public class StoredContent implements Cloneable {

    private final UUID uuid;
    private final boolean claimed;
    private final UUID ownerItemId;
    private final int ownerItemTypeDBId;
    private final InputStream stream;
    private final long size;
    private final long storedSize;
    private final String mimeType;
    private final LineDelimiter lineDelimiter;
    private final Timestamp lastModified;
    private final UUID deltaParent;
    private final CompressionMethod compressionMethod;
    private final HashCode contentHashCode;
    private final String characterEncoding;
    /**
     * The inflating wrapper is made once and kept, so every call to contentStream() returns the
     * same stream and shares one read position.
     */
    private InputStream inflated;

    public StoredContent(UUID uuid, boolean claimed, UUID ownerItemId, int ownerItemTypeDBId, InputStream stream, long size, long storedSize,
            String mimeType, LineDelimiter lineDelimiter, Timestamp lastModified, UUID deltaParent, CompressionMethod compressionMethod,
            HashCode contentHashCode, String characterEncoding) {
        this.uuid = uuid;
        this.claimed = claimed;
        this.ownerItemId = ownerItemId;
        this.ownerItemTypeDBId = ownerItemTypeDBId;
        this.stream = stream;
        this.size = size;
        this.storedSize = storedSize;
        this.mimeType = mimeType;
        this.lineDelimiter = lineDelimiter;
        this.lastModified = lastModified;
        this.deltaParent = deltaParent;
        this.compressionMethod = compressionMethod;
        this.contentHashCode = contentHashCode;
        this.characterEncoding = characterEncoding;
    }

    /**
     * A content stored as it is, with the given delta parent.
     */
    public StoredContent(UUID uuid, boolean claimed, UUID ownerItemId, int ownerItemTypeDBId, InputStream stream, long size, String mimeType,
            LineDelimiter lineDelimiter, Timestamp lastModified, UUID deltaParent, HashCode contentHashCode, String characterEncoding) {
        // Raw bytes are stored as they are, so the stored size is the content size.
        this(uuid, claimed, ownerItemId, ownerItemTypeDBId, stream, size, size, mimeType, lineDelimiter, lastModified, deltaParent,
                CompressionMethod.RAW, contentHashCode, characterEncoding);
    }

    /**
     * A content stored as it is, with no delta parent.
     */
    public StoredContent(UUID uuid, boolean claimed, UUID ownerItemId, int ownerItemTypeDBId, InputStream stream, long size, String mimeType,
            LineDelimiter lineDelimiter, Timestamp lastModified, HashCode contentHashCode, String characterEncoding) {
        this(uuid, claimed, ownerItemId, ownerItemTypeDBId, stream, size, mimeType, lineDelimiter, lastModified, null, contentHashCode,
                characterEncoding);
    }

    public UUID uuid() {
        return uuid;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public UUID ownerItemId() {
        return ownerItemId;
    }

    public int ownerItemTypeDBId() {
        return ownerItemTypeDBId;
    }

    /**
     * The length of the content itself.
     */
    public long size() {
        return size;
    }

    /**
     * The number of bytes stored, after compression.
     */
    public long storedSize() {
        return storedSize;
    }

    public String mimeType() {
        return mimeType;
    }

    public LineDelimiter lineDelimiter() {
        return lineDelimiter;
    }

    public Timestamp lastModified() {
        return lastModified;
    }

    public UUID deltaParent() {
        return deltaParent;
    }

    public boolean hasDeltaParent() {
        return deltaParent != null;
    }

    public CompressionMethod compressionMethod() {
        return compressionMethod;
    }

    public HashCode contentHashCode() {
        return contentHashCode;
    }

    public String characterEncoding() {
        return characterEncoding;
    }

    /**
     * The bytes as they are stored.
     */
    public InputStream getContentStream() {
        return stream;
    }

    /**
     * The content's bytes with gzip compression undone; delta content stays a delta. Null when
     * the content was read without its bytes.
     */
    public InputStream contentStream() {
        // Raw content, and content read without its bytes, come back as the stored stream itself,
        // so for these contentStream() and getContentStream() return the same object.
        if (stream == null || compressionMethod != CompressionMethod.GZIP) {
            return stream;
        }
        // A second wrapper over the same stored stream would look for a gzip header in the middle
        // of the data, so the first wrapper is reused.
        if (inflated == null) {
            inflated = new Inflating(stream);
        }
        return inflated;
    }

    @Override
    public Object clone() {
        try {
            // The class implements Cloneable, so this is never reached. The copy is shallow: it
            // shares the stored stream and, once made, the inflating wrapper.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inflates gzipped bytes; the gzip header is read on the first read, so getting the stream
     * cannot fail.
     */
    private static final class Inflating extends InputStream {
        private final InputStream stored;
        private InputStream gzip;

        Inflating(InputStream stored) {
            this.stored = stored;
        }

        /**
         * GZIPInputStream reads and checks the header in its constructor. Making it lazily moves a
         * bad or empty header's IOException to the first read.
         */
        private InputStream gzip() throws IOException {
            if (gzip == null) {
                gzip = new GZIPInputStream(stored);
            }
            return gzip;
        }

        @Override
        public int read() throws IOException {
            return gzip().read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return gzip().read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return gzip().skip(n);
        }

        @Override
        public void close() throws IOException {
            // Closing the gzip stream also closes the stored one. When nothing was read, the
            // stored stream is closed directly so the header is never read just to close.
            if (gzip != null) {
                gzip.close();
            } else {
                stored.close();
            }
        }
    }

    @Override
    public String toString() {
        return "StoredContent[" + uuid + ", " + size + " bytes, " + compressionMethod + (deltaParent != null ? ", delta parent " + deltaParent : "") + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
}
