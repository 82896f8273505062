/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The body of a message between a D-Server and a client machine; each kind is a subclass.
 */
package com.ibm.rdm.dserver.bean.system;

import java.io.Serializable;

public abstract class SysMsgBody implements Serializable {

	private static final long serialVersionUID = 1L;

	public String dbgString() {
		return getClass().getName() + ": " + toString();
	}
}
