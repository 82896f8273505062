package com.ibm.rdm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Path helpers for RDM on Linux.
 */
public class RdmUtilForLinux {

	private static final String MOUNT_TABLE = "/proc/mounts";

	/** True for an absolute Linux path, such as "/mnt/floppy/image.img". */
	public static boolean isLinuxPath(String sPath) throws IOException {
		// Only the leading slash is checked, and the path need not exist. Null gives false.
		return sPath != null && sPath.startsWith("/");
	}

	/**
	 * True when the path lies on a mounted floppy drive (a /dev/fd device in the mount table).
	 */
	public static boolean isLinuxFloppy(String sPath) throws IOException {
		// The canonical form resolves links and "..", so the path can be compared with the mount
		// points as the table lists them.
		String sCanonical = new File(sPath).getCanonicalPath();
		BufferedReader brMounts = new BufferedReader(new FileReader(MOUNT_TABLE));
		try {
			String sLine;
			while ((sLine = brMounts.readLine()) != null) {
				// A mount line starts with the device and the mount point, e.g. "/dev/fd0
				// /mnt/floppy vfat ...". The trailing "/" test keeps /mnt/floppy2 from matching
				// /mnt/floppy.
				String[] asFields = sLine.split("\\s+");
				if (asFields.length > 1 && asFields[0].startsWith("/dev/fd")
						&& (sCanonical.equals(asFields[1]) || sCanonical.startsWith(asFields[1] + "/"))) {
					return true;
				}
			}
		} finally {
			brMounts.close();
		}
		return false;
	}
}
