/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * An open file that transfers read from, with the number of transfers using it.
 */
package com.ibm.rdm.dserver.mtftp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDesc {

	private String fileName = "";
	private long fileSize = -1;
	private int refCount;
	private int numBytesRead;

	/**
	 * The local path of a file a client names: the name taken below the document root, with the
	 * separators of this system. The transfer type does not change it here.
	 */
	public static String normalizeFilename(String name, int xferType) {
		String n = name.replace('\\', '/');
		while (n.startsWith("/"))
			n = n.substring(1);
		return new File(MtftpServer.sBase, n.replace('/', File.separatorChar)).getPath();
	}

	public String GetFileName() { return fileName; }
	public long GetFileSize() { return fileSize; }
	public int GetRefCount() { return refCount; }
	public int NumBytesRead() { return numBytesRead; }

	/** Reads length bytes at the offset from the open file. */
	public byte[] Read(long offset, int length, RandomAccessFile file) throws IOException {
		byte[] b = new byte[length];
		file.seek(offset);
		numBytesRead = Math.max(0, file.read(b));
		return b;
	}
}
