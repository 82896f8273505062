/*
 * Lets a command receive the tracking command that its status messages are published to.
 */
package com.ibm.rdm.fronting.server.core.request.async;

import com.ibm.rdm.fronting.server.core.request.async.internal.IRRSTrackingCommand;

public interface ICommandStatusSupport {
	void setCommandStatusListener(IRRSTrackingCommand statusListener);
	
}
