/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A file of the D-Server's document root, with the helpers the server uses on it.
 */
package com.ibm.rdm.dserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DsFile extends File {

	public DsFile(String name) {
		super(name);
	}

	/** True when the last name element has an extension, as in "DServer.ini". */
	public boolean hasFileExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 && dot < name.length() - 1;
	}

	public long getFileSize() {
		return length();
	}

	public long getTimestamp() {
		return lastModified();
	}

	public boolean sameTimestamp(long timestamp) {
		return lastModified() == timestamp;
	}

	public boolean touchFile(long timestamp) {
		try {
			if (!exists())
				new FileOutputStream(this).close();
		} catch (IOException e) {
			return false;
		}
		return setLastModified(timestamp);
	}

	/** Renames this file to the target, replacing a target that exists. */
	public boolean renameFile(DsFile target) {
		if (target.exists() && !target.delete())
			return false;
		return renameTo(target);
	}

	/** Creates the parent directories; true when they exist afterwards. */
	public boolean createDirs() {
		File parent = getAbsoluteFile().getParentFile();
		return parent == null || parent.isDirectory() || parent.mkdirs();
	}

	/** The directory that holds this file. */
	public String getDirName() {
		File parent = getAbsoluteFile().getParentFile();
		return parent == null ? getAbsolutePath() : parent.getPath();
	}

	public static boolean deleteDirectoryRecursively(File dir) {
		File[] children = dir.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				deleteDirectoryRecursively(children[i]);
		return dir.delete();
	}
}
