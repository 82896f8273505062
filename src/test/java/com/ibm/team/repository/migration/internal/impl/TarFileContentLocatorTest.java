/*
 * Tests TarFileContentLocator, which serves stored contents from a tar archive by content id.
 * archive() writes a tar into a JUnit temporary directory holding one item file and two entries
 * under core/Content, one plain and one gzip-compressed, and the tests open it by its path. They
 * show that content is found by the id in the entry name, that compressed data comes back
 * decompressed, and that item entries and unknown ids are not content.
 */
package com.ibm.team.repository.migration.internal.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TarFileContentLocatorTest {

    /**
     * Both ids are 24 characters long and start with an underscore.
     */
    private static final String PLAIN_ID = "_plainContentIdAAAAAAAAA";
    private static final String ZIPPED_ID = "_zippedContentIdBBBBBBBB";

    @TempDir
    Path dir;

    private static void add(TarOutputStream tar, String name, byte[] bytes) throws IOException {
        // putNextEntryUnknownSize lets the entry be written before its length is known; mode is
        // octal 0644 and type flag '0' marks a regular file.
        tar.putNextEntryUnknownSize(new TarEntry(name, 0644, 0, 0, 0, 0, (byte) '0', "", "", "", 0, 0, 0, 0));
        tar.write(bytes);
        tar.closeEntry();
    }

    private File archive() throws IOException {
        File file = dir.resolve("export.tar").toFile();
        // The gzip data is built in memory so the zipped entry holds raw gzip bytes.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write("compressed content".getBytes(StandardCharsets.UTF_8));
        gzip.close();
        TarOutputStream tar = new TarOutputStream(new FileOutputStream(file));
        // A 700-byte item entry outside core/Content comes before the contents.
        add(tar, "com.ibm.team.repository/Contributor/_item.xml", new byte[700]);
        add(tar, "core/Content/" + PLAIN_ID + ".bin", "plain content".getBytes(StandardCharsets.UTF_8));
        add(tar, "core/Content/" + ZIPPED_ID + ".bin", zipped.toByteArray());
        tar.close();
        return file;
    }

    /**
     * Reads the whole stream and closes it even when reading fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    @Test
    void servesTheContentsOfTheArchiveByContentId() throws Exception {
        TarFileContentLocator locator = new TarFileContentLocator(archive().getPath());
        assertTrue(locator.contentExists(PLAIN_ID));
        assertArrayEquals("plain content".getBytes(StandardCharsets.UTF_8), read(locator.getInputStream(PLAIN_ID)));
        // The compressed entry comes back decompressed.
        assertArrayEquals("compressed content".getBytes(StandardCharsets.UTF_8), read(locator.getInputStream(ZIPPED_ID)));
    }

    @Test
    void itemsAndUnknownIdsAreNoContents() throws Exception {
        TarFileContentLocator locator = new TarFileContentLocator(archive().getPath());
        // "_item" names an item file, not content, and "Test" matches no entry; getInputStream
        // throws IOException for an unknown id.
        assertFalse(locator.contentExists("_item"));
        assertFalse(locator.contentExists("Test"));
        assertThrows(IOException.class, () -> locator.getInputStream("Test"));
    }
}
