/*
 * Groups several commands into one: the constructor copies the given commands into its own list,
 * so later changes to the caller's list do not affect it, and execute hands each to the command
 * runner service in list order. Validation is empty, so call goes straight to execute.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;

import java.util.List;
import java.util.Vector;

public class RRSCommandComposite extends RRSCommandBase {

	private final List<IRRSServiceCommand> commandList = new Vector<IRRSServiceCommand>();
	
	public RRSCommandComposite(IInternalServiceExecutionContext context , List<IRRSServiceCommand> commandList) {
		super(context);
		this.commandList.addAll(commandList) ;
	}

	@Override
	protected void execute() throws Exception {
		// The runner is looked up on each execute; every sub-command goes through it rather than
		// being called directly.
		ICommandRunnerService commandRunnerService = this.context.getService(ICommandRunnerService.class);
		for (IRRSServiceCommand command : this.commandList) {
			commandRunnerService.runCommand(command) ;
		}
	}

	@Override
	protected void validate() throws Exception {
	}

}
