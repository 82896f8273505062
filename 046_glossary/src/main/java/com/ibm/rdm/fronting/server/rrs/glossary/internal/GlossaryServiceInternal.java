/*
 * Domain handler for glossary requests. Each POST becomes a term lookup command, built by
 * GlossaryTermQueryLookupRequest from the request context and run through the context's command
 * runner service. Every request URI maps to the Glossary service constant, permission checks go
 * unchanged to the base class, and a license check is always required.
 */
package com.ibm.rdm.fronting.server.rrs.glossary.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

public class GlossaryServiceInternal extends InternalDomainServiceBase implements IPermissions {
	public static final String TERMS_LOOKUP_FRAGMENT = "termslookup";

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// A new command is built for each POST, and the runner is looked up from the same context,
		// so both are bound to the request in progress.
		IRRSServiceCommand termQueryCommand = GlossaryTermQueryLookupRequest.create(context);
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		commandRunner.runCommand(termQueryCommand);

	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The requestURI argument is ignored.
		return RRCConstants.Service.Glossary;
	}

	@Override
	public void checkPermissions(IInternalHttpServiceExecutionContext context, ProjectContext projectContext, byte[] data) throws Exception {
		super.checkPermissions(context, projectContext, data);
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
}
