/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Small helpers of the D-Server: path text, the machine's addresses, serialized messages.
 */
package com.ibm.rdm.dserver;

import com.ibm.rdm.dserver.bean.ds.IpConfigBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Utils {

	/** Strips every trailing occurrence of the given text, as in "C:\dsroot\" to "C:\dsroot". */
	public static String removeTailingChar(String s, String tail) {
		if (s == null || tail == null || tail.length() == 0)
			return s;
		while (s.endsWith(tail))
			s = s.substring(0, s.length() - tail.length());
		return s;
	}

	/** Turns the backslashes of a Windows path into slashes. */
	public static String rectifyBackslash(String s) {
		return s == null ? null : s.replace('\\', '/');
	}

	/** Gives a path or URL the separator of this system: slashes, or backslashes on Windows. */
	public static String pathDelimiterEncoding(String s) {
		if (s == null || s.indexOf("://") >= 0)
			return s == null ? null : s.replace('\\', '/');
		return File.separatorChar == '\\' ? s.replace('/', '\\') : s.replace('\\', '/');
	}

	/** The free space in bytes of the disk that holds the directory. */
	public static long getFreeDiskspace(String dir) {
		return new File(dir).getUsableSpace();
	}

	/** The addresses of this machine's interfaces that are up, loopback left out unless it is all. */
	public static InetAddress[] getAllInetAddress() throws IOException {
		List found = new ArrayList();
		List loopback = new ArrayList();
		for (Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); it.hasNext();) {
			NetworkInterface ni = (NetworkInterface) it.next();
			if (!ni.isUp())
				continue;
			for (Iterator a = Collections.list(ni.getInetAddresses()).iterator(); a.hasNext();) {
				InetAddress ia = (InetAddress) a.next();
				if (ia.getAddress().length != 4)
					continue;
				(ia.isLoopbackAddress() ? loopback : found).add(ia);
			}
		}
		if (found.isEmpty())
			found = loopback;
		return (InetAddress[]) found.toArray(new InetAddress[found.size()]);
	}

	/** The address and subnet mask of each interface of this machine. */
	public static IpConfigBean[] getIpConfig() throws IOException {
		List beans = new ArrayList();
		for (Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); it.hasNext();) {
			NetworkInterface ni = (NetworkInterface) it.next();
			if (!ni.isUp())
				continue;
			for (Iterator a = ni.getInterfaceAddresses().iterator(); a.hasNext();) {
				java.net.InterfaceAddress ia = (java.net.InterfaceAddress) a.next();
				if (ia.getAddress().getAddress().length != 4)
					continue;
				beans.add(new IpConfigBean(ia.getAddress().getHostAddress(), maskOf(ia.getNetworkPrefixLength())));
			}
		}
		return (IpConfigBean[]) beans.toArray(new IpConfigBean[beans.size()]);
	}

	private static String maskOf(int prefix) {
		long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		return ((mask >> 24) & 255) + "." + ((mask >> 16) & 255) + "." + ((mask >> 8) & 255) + "." + (mask & 255);
	}

	/** Writes the object to the file with Java serialization, creating the parent directories. */
	public static void serializeObject(Serializable object, String fileName) throws IOException {
		File f = new File(fileName);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}
}
