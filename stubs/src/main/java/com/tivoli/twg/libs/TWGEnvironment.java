/*
 * Stand-in for com.tivoli.twg.libs.TWGEnvironment, which tells where the systems-management server
 * is installed; the server can't be had. The root is the system property twg.root, else the
 * environment variable TWG_ROOT, else the working directory; bin, classes and data lie under it.
 */
package com.tivoli.twg.libs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class TWGEnvironment {

	public static String getRootDirectory() {
		String root = System.getProperty("twg.root");
		if (root == null)
			root = System.getenv("TWG_ROOT");
		if (root == null)
			root = System.getProperty("user.dir");
		return new File(root).getAbsolutePath();
	}

	public static String getBinDirectory() {
		return getRootDirectory() + File.separator + "bin";
	}

	public static String getClassesDirectory() {
		return getRootDirectory() + File.separator + "classes";
	}

	public static String getDataDirectory() {
		return getRootDirectory() + File.separator + "data";
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").startsWith("Linux");
	}

	/**
	 * Opens a resource of the server: a file relative to the classes directory, else the data
	 * directory, else the class path. Null when none has it.
	 */
	public static InputStream getResourceAsStream(String name) {
		String[] dirs = { getClassesDirectory(), getDataDirectory(), getRootDirectory() };
		for (int i = 0; i < dirs.length; i++) {
			File f = new File(dirs[i], name);
			if (f.isFile()) {
				try {
					return new FileInputStream(f);
				} catch (FileNotFoundException e) {
					// try the next place
				}
			}
		}
		String res = name.replace('\\', '/');
		return TWGEnvironment.class.getClassLoader().getResourceAsStream(res.startsWith("/") ? res.substring(1) : res);
	}
}
