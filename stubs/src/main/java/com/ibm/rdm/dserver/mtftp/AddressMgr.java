/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Hands out the multicast groups of the pool, one per file, from the start address on; a file
 * keeps its group while multicast transfers run, and the table is cleared once none has run for
 * the gap time.
 */
package com.ibm.rdm.dserver.mtftp;

import java.util.HashMap;
import java.util.Map;

public class AddressMgr {

	private static final long GAP_TIME = 60 * 1000L;

	private static long[] startAddress = { 226, 0, 1, 1 };
	private static int poolSize = 1;
	private static int clientPort;
	private static final Map groups = new HashMap();
	private static int next;
	private static long gapStart = -1;

	public AddressMgr(String mcastStartAddress, int mcastPoolSize, int mcastClientPort) {
		synchronized (AddressMgr.class) {
			String[] p = mcastStartAddress.split("\\.");
			for (int i = 0; i < 4; i++)
				startAddress[i] = Long.parseLong(p[i].trim());
			poolSize = Math.max(1, mcastPoolSize);
			clientPort = mcastClientPort;
			groups.clear();
			next = 0;
		}
	}

	public static synchronized void ClearCountGapTime() {
		gapStart = -1;
	}

	public static synchronized void StartCountGapTime() {
		gapStart = System.currentTimeMillis();
	}

	/** The group of the file as "address:port". */
	public static synchronized String getMcastMapForFile(String fileName) {
		if (gapStart != -1 && System.currentTimeMillis() - gapStart > GAP_TIME) {
			groups.clear();
			next = 0;
		}
		String group = (String) groups.get(fileName);
		if (group == null) {
			long a = (startAddress[0] << 24 | startAddress[1] << 16 | startAddress[2] << 8 | startAddress[3]) + (next++ % poolSize);
			group = (a >> 24 & 255) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255) + ":" + clientPort;
			groups.put(fileName, group);
		}
		return group;
	}
}
