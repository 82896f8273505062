/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The body of a message between the RDM server and a D-Server; each kind of message is a subclass.
 */
package com.ibm.rdm.dserver.bean.ds;

import java.io.Serializable;

public abstract class DsMsgBody implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The message with its class name, for debug logging. */
	public String dbgString() {
		return getClass().getName() + ": " + toString();
	}
}
