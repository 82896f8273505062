package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*********************************************************************************
 * Helper service to run SJR Commands. Can run commands synchronously or
 * asynchronously (in which case the progress/outcome of the command is
 * recorded in a tracking resource).
 * 
 * Asynchronous commands run in a thread pool owned by the instance (i.e. the
 * maximum number of threads running commands is capped).
 * 
 * 
 *
 */
public class CommandRunnerService implements ICommandRunnerService {
	/**
	 *  logger for the class
	 */
	protected static final Log log = LogFactory.getLog(CommandRunnerService.class);
	/**
	 *  the executor service 
	 */
	private ThreadPoolExecutor longRunningTaskExecutor;
	
    /**
     *  the service provider for the class
     */
	private IInternalServiceProvider internalServiceProvider;
	/*********************************************************************************************
	 * Constructor. Allocates the thread pool used to run asynchronous commands.
	 * 
	 * @param internalServiceProvider
	 *            Not null. Provides the services used by this class.
	 */
	public CommandRunnerService(IInternalServiceProvider internalServiceProvider) {
		if(internalServiceProvider == null)
		{
			throw new NullPointerException("Argument internalServiceProvider cannot be null");
		}
		this.internalServiceProvider = internalServiceProvider;
		// Each instance owns its own thread pool, so the thread cap applies per instance.
		this.longRunningTaskExecutor = AsyncRRSCommandThreadExecutor.create(internalServiceProvider);
	}


	/************************************************************************************************************************************************************
	 * @see com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService#runCommandAsync(com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand)
	 */
	public IAsyncRRSCommandResult runCommandAsync(
			IRRSServiceCommand rrsCommand) throws Exception {
		
		
		// A null JFS services value selects the tracking command built without explicit services.
		return runCommandAsync(null, rrsCommand);
	}
	
	/************************************************************************************************************************************************************
	 * @see com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService#runCommandAsync(com.ibm.rdm.fronting.server.core.internal.request.IJFSServices, com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand)
	 */
	public IAsyncRRSCommandResult runCommandAsync(IJFSServices jfsServices,IRRSServiceCommand rrsCommand) throws Exception {
	
		ITrackingCommandService trackingCommandService = internalServiceProvider.getService(ITrackingCommandService.class);

		IRRSTrackingCommand trackerCommand = jfsServices == null ? trackingCommandService.buildTrackingCommand(rrsCommand) : trackingCommandService.buildTrackingCommand(rrsCommand,jfsServices);
		
		// This service is registered as the lifecycle listener, so status changes reported by the
		// command pass through onCommandStateChanged.
		trackerCommand.registerLifecycleListener(this);

		// Set the command as initialized before it is queued.
		trackerCommand.setStatus(RRSCommandStatus.Initialized);
		// The Future is discarded, so the only record of the outcome is the tracking resource.
		longRunningTaskExecutor.submit(trackerCommand);
		// If the pool was saturated the command has already run in this thread by now, and the
		// status read here may already be a later one.
		return new CommandRunStatus(trackerCommand.getTrackingResource()
				.getRRSFrontingResourceUrl(), trackerCommand.getStatus());
	}

	
	/*****************************************************************************************************************************************
	 * @see com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService#runCommand(com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand)
	 */
	public IRRSCommandResult runCommand(final IRRSServiceCommand command) throws Exception {
		long t1 = System.currentTimeMillis();
		IRRSCommandResult result;
		try {
			result =  command.call();
			return result;
		} catch (Exception ex) {
			CommandRunnerService.log.error(ServerMessages.Command_Execution_Failed_Log_Msg,ex);
			// On failure the command is still marked Complete before the exception is rethrown.
			command.setStatus(RRSCommandStatus.Complete);
			throw ex;
		} finally {
			// The timing is measured in the finally block, so it is logged for both success and
			// failure.
			long t2 = System.currentTimeMillis();
			if(log.isDebugEnabled())
			{
				log.debug("CRRRS4100I  Command " + command + " took: " + (t2 - t1) + "ms");
			}
		}
	}

	/*****************************************************************************************************************************************
	 * @return number of running tasks
	 */
	public int getRunningTaskCount() {
		// This is an approximate count of threads executing tasks; tasks run in a caller's thread
		// are not counted.
		return this.longRunningTaskExecutor.getActiveCount();
	}

	/*********************************************************************************************
	 * Contains the status of a asynchronous run.
	 * 
	 * 
	 *
	 */
	private class CommandRunStatus implements IAsyncRRSCommandResult {
		private String taskResourceURI;
		private RRSCommandStatus commandStatus;

		public CommandRunStatus(String taskResourceURI,
				RRSCommandStatus commandStatus) {
			this.taskResourceURI = taskResourceURI;
			this.commandStatus = commandStatus;
		}

		public String getTaskUri() {
			return this.taskResourceURI;
		}

		public RRSCommandStatus getCommandStatus() {
			return this.commandStatus;
		}
	}

	/*****************************************************************************************************************************************
	 * @see com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService#onCommandStateChanged(com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus, com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand)
	 */
	public void onCommandStateChanged(RRSCommandStatus proposedCommandStatus,
			IRRSServiceCommand sender) throws Exception {
		// Every proposed status is currently accepted, because isStateChangeValid always returns
		// true.
		if(isStateChangeValid(sender.getStatus(), proposedCommandStatus))
		{
			sender.setStatus(proposedCommandStatus);
		}
		else
		{
			throw new Exception("Invalid State Change??");
		}
	}


	/**************************************************************************************************************************
	 * Validate a state change
	 * 
	 * @param currentCommandStatus the current status of the command
	 * @param proposedCommandStatus  The proposed status of the command
	 * @return true if the state change is valid else false
	 */
	private boolean isStateChangeValid(RRSCommandStatus currentCommandStatus,
			RRSCommandStatus proposedCommandStatus) {
		//XXX: Add validation of state changes.
		return true;
	}


}
