/*
 * Builds tracking wrappers. Each call gets the task status storage service, creates a task
 * resource with the Initialized status, and wraps the given command in an RRSTrackingCommand bound
 * to that resource and service. The command's status reports then update the task.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

public class TrackingCommandService implements ITrackingCommandService {
	
	
	private IInternalServiceProvider serviceProvider;
	
	
	public TrackingCommandService(IInternalServiceProvider servProv) {
		this.serviceProvider = servProv;
	}

	@Override
	public IRRSTrackingCommand buildTrackingCommand(IRRSServiceCommand command) throws Exception {
		// A null jfsServices selects the createTask overload that takes no services.
		return buildTrackingCommand(command,null);
	}

	@Override
	public IRRSTrackingCommand buildTrackingCommand(IRRSServiceCommand command,IJFSServices jfsServices) throws Exception {
		// Fetched from the provider on each call; the same instance creates the task and is handed
		// to the wrapper.
		IASyncTaskStatusStorageService jfsTaskStorageService = this.serviceProvider.getService(IASyncTaskStatusStorageService.class);
	
		// 1. CREATE A TASK RESOURCE
		IRRSResourceMapping taskResource = (jfsServices == null)?
			jfsTaskStorageService.createTask(RRSCommandStatus.Initialized.toString()):
			jfsTaskStorageService.createTask(RRSCommandStatus.Initialized.toString(),jfsServices);
	
		
		// 2. wrap the provided command:
		IRRSTrackingCommand trackerCommandWrapper = new RRSTrackingCommand(command, taskResource,jfsTaskStorageService);
		
		// 3. return the tracking wrapper command:
		return trackerCommandWrapper;
	}	
}
