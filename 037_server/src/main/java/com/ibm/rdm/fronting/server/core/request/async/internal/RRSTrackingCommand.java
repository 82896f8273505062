package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandLifecycleListener;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.request.async.ICommandStatusSupport;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abbreviated RRSCommand 'wrapper' that pushes all command status results directly to a designated task JFS resource uri
 */
public class RRSTrackingCommand implements IRRSTrackingCommand {
		
	/**
	 * Status text written to the task resource; ERROR_MSG_TMP is recorded when the wrapped command
	 * throws.
	 */
	public static final String DONE_MSG_TMP="Done";
	public static final String ERROR_MSG_TMP="Error"; 
	
	
	private static Log logger = LogFactory.getLog(RRSTrackingCommand.class);
	
	private IRRSResourceMapping associatedTrackerTaskUri;
	
	// The internal command that is being wrapped
	private IRRSServiceCommand wrappedRRSCommand;
	
	// the service used to register/update worker tasks
	private IASyncTaskStatusStorageService jfsTaskStorage;
	
	/**
	 * Constructor takes the reference to the command being wrapped by this tracking command
	 * @param wrappedCommand
	 */
	public RRSTrackingCommand(IRRSServiceCommand wrappedCommand,IRRSResourceMapping associatedTaskUri,IASyncTaskStatusStorageService updateService) {
		this.wrappedRRSCommand = wrappedCommand;
		this.associatedTrackerTaskUri = associatedTaskUri;
		this.jfsTaskStorage = updateService;
		
		// Register this object to intercept the wrapped command status
		if(this.wrappedRRSCommand instanceof ICommandStatusSupport) {
			// Only commands implementing ICommandStatusSupport push progress here; other commands
			// update the task only on error.
			ICommandStatusSupport wrappedCommandAsStatusSupport = (ICommandStatusSupport)this.wrappedRRSCommand;
			wrappedCommandAsStatusSupport.setCommandStatusListener(this);
		}
	}
	
	@Override
	public RRSCommandResult call() throws Exception {
		// On failure the task resource is marked with ERROR_MSG_TMP before the exception is
		// rethrown, so the tracker shows the error even if the framework swallows it.
		try {
			this.wrappedRRSCommand.call();
		}
		catch (Exception ex) {
			// 1. Log this error
			logger.error("Error executing command",ex);
			
			// 2. Record the error on the task resource
			onCommandStatus(ERROR_MSG_TMP);
			
			// 3. Throw the exception back to be caught by the execution framework for further handling
			throw ex;
		}
		// The wrapped command's own result is discarded; callers of this wrapper always receive
		// null, and progress reaches them only through the task resource.
		return null;
	}

	@Override
	public void onCommandStatus(String status) {
		// -1 marks "no percentage", which selects the updateTask overload without a percent
		// argument.
		onCommandStatus(status,-1);
	}

	@Override
	public void onCommandStatus(String status, int percComplete) {
		// Use the task storage service to modify the status of the service command resource
		try {
			// Zero counts as a real percentage; only negative values skip it. Storage failures are
			// logged, never thrown, so a failed status update cannot abort the running command.
			if(percComplete >=0)
				this.jfsTaskStorage.updateTask(status,percComplete,this.associatedTrackerTaskUri);
			else
				this.jfsTaskStorage.updateTask(status,this.associatedTrackerTaskUri);
		}
		catch(Exception ex) {
			logger.error("Error updating task status",ex);
		}
	}
	
	@Override
	public void onCommandStatus(String status, int percComplete,IJFSServices jfsServices) {
		this.onCommandStatus(status, percComplete, jfsServices, null);
	}

	@Override
	public void onCommandStatus(String status, int percComplete,IJFSServices jfsServices,Model additionalResultData) {
		// Use the task storage service to modify the status of the service command resource
		try {
			// Without a percentage, additionalResultData is dropped, because the overload without
			// a percent does not accept a model.
			if(percComplete >=0)
				this.jfsTaskStorage.updateTask(status,percComplete,this.associatedTrackerTaskUri,jfsServices,additionalResultData);
			else
				this.jfsTaskStorage.updateTask(status,this.associatedTrackerTaskUri,jfsServices);
		}
		catch(Exception ex) {
			logger.error("Error updating task status",ex);
		}
	}

	/**
	 * Completion targets the tracker resource held by this wrapper; taskResourceUri is passed
	 * along as a separate argument.
	 */
	@Override
	public void onCommandCompletion(String status,String taskResourceUri) {
		try {
			this.jfsTaskStorage.completeTask(status,taskResourceUri,this.associatedTrackerTaskUri);
		}
		catch(Exception ex) {
			logger.error("Error completing task status",ex);
		}
	}

	@Override
	public void onCommandCompletion(String status,String taskResourceUri,IJFSServices jfsServices) {
		try {
			this.jfsTaskStorage.completeTask(status,taskResourceUri,this.associatedTrackerTaskUri,jfsServices);
		}
		catch(Exception ex) {
			logger.error("Error completing task status",ex);
		}
	}
	
	public IRRSResourceMapping getTrackingResource() {
		return this.associatedTrackerTaskUri;
	}

	@Override
	public RRSCommandStatus getStatus() {
		return this.wrappedRRSCommand.getStatus();
	}

	@Override
	public void setStatus(RRSCommandStatus status) {
		this.wrappedRRSCommand.setStatus(status);
	}

	@Override
	public void registerLifecycleListener(IRRSCommandLifecycleListener lifecycleListener) {
		this.wrappedRRSCommand.registerLifecycleListener(lifecycleListener);
	}

}
