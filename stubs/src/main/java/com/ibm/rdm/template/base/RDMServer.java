/*
 * Stand-in for com.ibm.rdm.template.base.RDMServer of 008_rdm, the deployment server's task server
 * that commands the managed systems; it is left out of the build because it needs the deployment
 * template packages no part holds. This one gives only what the tools in the build use: the task
 * server's service node, through which they send commands to other service nodes. The node is made
 * and entered under the server's name on first use; com.tivoli.twg.libs.ServiceNode delivers its
 * commands in this process.
 */
package com.ibm.rdm.template.base;

import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeException;

public class RDMServer {

	private static ServiceNode snRDMServiceNode;

	/** The task server's service node "RDMSystemEngine"; null when it can't be made. */
	public static synchronized ServiceNode getServiceNode() {
		if (snRDMServiceNode == null) {
			try {
				ServiceNode sn = new ServiceNode("RDMSystemEngine");
				sn.Create();
				snRDMServiceNode = sn;
			} catch (ServiceNodeException e) {
				System.err.println("RDMServer: can't make the service node: " + e);
			}
		}
		return snRDMServiceNode;
	}
}
