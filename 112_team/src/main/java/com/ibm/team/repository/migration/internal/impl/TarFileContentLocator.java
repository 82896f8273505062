/*
 * Maps content ids to byte ranges inside a tar export, so each content can be read without
 * unpacking the archive. The first call to contentExists or getInputStream makes one sequential
 * pass. A CountingInputStream under the TarInputStream tracks how far the scan has read, and after
 * getNextEntry returns, that count is recorded with the entry size as where the entry's data lies.
 * getInputStream then opens its own RandomAccessFile at that offset, limits it with
 * EntryInputStream, and checks the first two bytes to decide whether to add a gzip layer.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;
import com.ibm.team.repository.service.internal.IContentLocator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Finds the contents of a repository export archive (tar): the entries
 * <code>core/Content/&lt;content id&gt;.bin</code> (in older archives
 * <code>core\Content\&lt;content id&gt;.bin</code>). The archive is scanned once, on the first
 * question, for where each content's bytes are; a content is then read from there. Contents stored
 * compressed (gzip, as the export writes them) are handed out uncompressed.
 */
public class TarFileContentLocator implements IContentLocator {

    private static final String CONTENTS_DIR_PATH = "core/Content/"; //$NON-NLS-1$
    private static final String OLD_CONTENTS_DIR_PATH = "core\\Content\\"; //$NON-NLS-1$

    private final File archive;
    /** content id -> { offset of the entry's bytes, their number } */
    private Map<String, long[]> contents;

    public TarFileContentLocator(String archivePath) {
        if (archivePath == null) {
            throw new IllegalArgumentException("archivePath must not be null"); //$NON-NLS-1$
        }
        this.archive = new File(archivePath);
    }

    public boolean contentExists(String contentId) throws IOException {
        return getContents().containsKey(contentId);
    }

    public InputStream getInputStream(String contentId) throws IOException {
        long[] location = getContents().get(contentId);
        // An id the scan did not find is reported as an IOException rather than null;
        // contentExists answers the same question without throwing.
        if (location == null) {
            throw new IOException("The content " + contentId + " is not in the archive " + archive); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Each returned stream has its own file handle, so concurrent readers do not share a file
        // position. Closing the returned stream closes the handle through EntryInputStream.close.
        final RandomAccessFile file = new RandomAccessFile(archive, "r"); //$NON-NLS-1$
        file.seek(location[0]);
        InputStream bytes = new BufferedInputStream(new EntryInputStream(file, location[1]), 8192);
        // mark(2) lets the two peeked bytes be pushed back. 0x1f 0x8b is the gzip magic, so an
        // entry starting 1f 8b 08 is decompressed, while a plain entry is returned as stored. An
        // entry shorter than two bytes reads -1 and is returned unchanged.
        bytes.mark(2);
        int first = bytes.read();
        int second = bytes.read();
        bytes.reset();
        if (first == 0x1f && second == 0x8b) {
            return new GZIPInputStream(bytes, 8192);
        }
        return bytes;
    }

    /**
     * Synchronized so that concurrent first callers scan the archive once; every later call
     * returns the same map.
     */
    private synchronized Map<String, long[]> getContents() throws IOException {
        if (contents == null) {
            contents = readContents();
        }
        return contents;
    }

    private Map<String, long[]> readContents() throws IOException {
        Map<String, long[]> found = new HashMap<String, long[]>();
        CountingInputStream counting = new CountingInputStream(new BufferedInputStream(new FileInputStream(archive), 32768));
        TarInputStream tar = new TarInputStream(counting);
        try {
            TarEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                String id = contentId(entry.getName());
                if (id != null) {
                    // counting.count is taken right after the header has been read, as the offset
                    // where the entry's data begins. If the archive holds an id twice, put keeps
                    // the later entry.
                    found.put(id, new long[] { counting.count, entry.getSize() });
                }
            }
        } finally {
            tar.close();
        }
        return found;
    }

    /**
     * @return the content id of a content entry's name, or null for any other entry
     */
    static String contentId(String entryName) {
        String prefix;
        if (entryName.startsWith(CONTENTS_DIR_PATH)) {
            prefix = CONTENTS_DIR_PATH;
        } else if (entryName.startsWith(OLD_CONTENTS_DIR_PATH)) {
            prefix = OLD_CONTENTS_DIR_PATH;
        } else {
            return null;
        }
        int dot = entryName.lastIndexOf('.');
        // A name with no dot, or with its last dot right at the prefix end, is rejected. Example:
        // core/Content/ is 13 characters, so core/Content/.bin has its dot at 13 and returns null,
        // while core/Content/abc.bin gives abc.
        if (dot <= prefix.length()) {
            return null;
        }
        // Only the last extension is removed, whatever it is, so core/Content/a.b.bin gives a.b.
        return entryName.substring(prefix.length(), dot);
    }

    /**
     * Counts the bytes read through it.
     */
    private static final class CountingInputStream extends FilterInputStream {
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int r = super.read(b, off, len);
            // Only positive results are added, so the -1 returned at end of stream leaves the
            // offset unchanged.
            if (r > 0) {
                count += r;
            }
            return r;
        }

        @Override
        public long skip(long n) throws IOException {
            // skip may pass over fewer than n bytes, so the count adds what was actually skipped.
            long s = super.skip(n);
            count += s;
            return s;
        }
    }

    /**
     * Reads the given number of bytes of the file from where it stands, and closes the file when
     * closed.
     */
    private static final class EntryInputStream extends InputStream {
        private final RandomAccessFile file;
        private long left;

        EntryInputStream(RandomAccessFile file, long length) {
            this.file = file;
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            // Once left reaches zero, end of stream is reported even though the file goes on, so a
            // reader never reaches the next tar header or the padding.
            if (left <= 0) {
                return -1;
            }
            int b = file.read();
            if (b != -1) {
                left--;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            // The request is limited to the bytes left in the entry. The cast cannot overflow
            // because the minimum never exceeds len, an int.
            int r = file.read(b, off, (int) Math.min(len, left));
            if (r > 0) {
                left -= r;
            }
            return r;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
