/*
 * Assembles and runs the processing chain for an XHTML request. A command that buffers the request
 * is listed first and the XHTML request processor second. Both are wrapped in one composite bound
 * to the same context, and the composite is handed to the command runner service that the context
 * supplies. Changing the list order changes the order in which the composite receives the steps.
 */
package com.ibm.rdm.fronting.server.rrs.content;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.BufferHttpRequestCommand;
import com.ibm.rdm.fronting.server.core.request.xhtml.XhtmlRequestProcessorCommand;

import java.util.ArrayList;
import java.util.List;

public class ValidationCommandHelper {

	public static void processXhtmlRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) throws Exception {
		// Each command is created against the same context and domain service, so they share the
		// request and response they act on.
		List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();
		commands.add(BufferHttpRequestCommand.create(context, domainService));
		commands.add(XhtmlRequestProcessorCommand.create(context, domainService));
		RRSCommandComposite processXHtml = new RRSCommandComposite(context, commands);
		ICommandRunnerService commandRunner = context
				.getService(ICommandRunnerService.class);
		commandRunner.runCommand(processXHtml);
	}

}
