/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the id of this server node in a
 * cluster.
 */
package com.ibm.team.jfs.app.distributed;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NodeIdUtil {

	/** System property naming the node; when unset the id is made from the host name and process. */
	public static final String NODE_ID_PROPERTY = "com.ibm.team.repository.cluster.nodeId"; //$NON-NLS-1$

	private static String nodeId;

	private NodeIdUtil() {
	}

	/** The node id: the system property when set, else "host:process", the same for the life of the process. */
	public static synchronized String getHumanReadableNodeId() {
		if (nodeId == null) {
			String configured = System.getProperty(NODE_ID_PROPERTY);
			if (configured != null && configured.trim().length() > 0) {
				nodeId = configured.trim();
			} else {
				String host;
				try {
					host = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					host = "localhost"; //$NON-NLS-1$
				}
				// the runtime name is "pid@host"
				String runtime = ManagementFactory.getRuntimeMXBean().getName();
				int at = runtime.indexOf('@');
				nodeId = host + ':' + (at > 0 ? runtime.substring(0, at) : runtime);
			}
		}
		return nodeId;
	}
}
