/*
 * Runs several commands in list order within one HTTP request. Unlike RRSCommandComposite, it is
 * built through the HTTP base class, so the request's resource mapping and JFS services are
 * resolved at construction. The constructor copies the given list. Its validate is empty, so no
 * permission check is made before the sub-commands run.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;

import java.util.List;
import java.util.Vector;

public class RRSHttpCommandComposite extends RRSHttpCommandBase {

	private final List<IRRSServiceCommand> commandList = new Vector<IRRSServiceCommand>();
	
	public RRSHttpCommandComposite(IInternalHttpServiceExecutionContext context , IInternalDomainService domainService, List<IRRSServiceCommand> commandList) {
		super(context, domainService);
		this.commandList.addAll(commandList) ;
	}

	@Override
	protected void execute() throws Exception {
		// The runner comes from the HTTP context; each sub-command is passed to it in turn, and an
		// exception from any one stops the loop there.
		ICommandRunnerService commandRunnerService = this.httpContext.getService(ICommandRunnerService.class);
		for (IRRSServiceCommand command : this.commandList) {
			commandRunnerService.runCommand(command) ;
		}
	}

	@Override
	protected void validate() throws Exception {
	}

}
