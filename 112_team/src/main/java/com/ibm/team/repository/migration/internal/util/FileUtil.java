package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and tar archive helpers of the repository export.
 */
public class FileUtil {

    /**
     * 64 * 1024 = 65536 bytes, used both for the output buffer and for the copy buffer.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private FileUtil() {
    }

    /**
     * The file at the given path (relative paths against the working directory).
     */
    public static File getFile(String path) {
        // Made absolute so that getParentFile of a bare name such as "export.tar" is the working
        // directory, not null.
        return new File(path).getAbsoluteFile();
    }

    /**
     * Creates (or replaces) the archive file at the given path, with its parent folders, and
     * returns a tar stream writing to it.
     */
    public static TarOutputStream createNewTarFile(String path) throws IOException {
        File file = getFile(path);
        File parent = file.getParentFile();
        // The exists check comes first because mkdirs returns false for a folder that already
        // exists.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent); //$NON-NLS-1$
        }
        // FileOutputStream truncates an existing file, so an earlier archive at the path is
        // replaced.
        return new TarOutputStream(new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE));
    }

    /**
     * Adds a file entry with the bytes of the given stream (read to its end, not closed).
     */
    public static void addTarEntry(TarOutputStream tarOutputStream, String entryName, InputStream inputStream)
            throws IOException {
        // The entry's length is not known in advance, so the stream is copied in chunks until read
        // returns -1.
        tarOutputStream.putNextEntryUnknownSize(newEntry(entryName));
        byte[] buffer = new byte[BUFFER_SIZE];
        for (int read; (read = inputStream.read(buffer)) != -1;) {
            tarOutputStream.write(buffer, 0, read);
        }
        tarOutputStream.closeEntry();
    }

    /**
     * Adds an empty file entry (a marker whose name is the information).
     */
    public static void addTarEntry(TarOutputStream tarOutputStream, String entryName) throws IOException {
        tarOutputStream.putNextEntryUnknownSize(newEntry(entryName));
        tarOutputStream.closeEntry();
    }

    private static TarEntry newEntry(String entryName) {
        // Mode 0644 is octal: owner read/write, others read only. The modification time is in
        // seconds, and type flag '0' marks a regular file.
        return new TarEntry(entryName, 0644, 0, 0, 0, System.currentTimeMillis() / 1000, (byte) '0', "", "", "", 0, 0, 0, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
