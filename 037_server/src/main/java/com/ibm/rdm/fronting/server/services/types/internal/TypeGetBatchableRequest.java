/*
 * Runs a GET for types as a batchable command whose pre- and post-execute hooks do nothing, so
 * execution amounts to the inherited GET. It reports no sub-commands and validates a batch by
 * running the single-request validation.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Batchable GET request for types.
 *
 */
public class TypeGetBatchableRequest extends RRSGetRequest implements IBatchableCommand {

	/**
	 * Factory that stands in for the private constructor.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		return new TypeGetBatchableRequest(context, domainService);
	}

	private TypeGetBatchableRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}

	@Override
	protected void execute() throws Exception {

		// Returning false would skip both the inherited execution and postExecute; here preExecute
		// always returns true.
		boolean shouldExecute = preExecute();
		if (!shouldExecute) {
			return;
		}

		super.execute();

		postExecute();
	}

	@Override
	public void postExecute() throws Exception, IOException, UnsupportedEncodingException {
		/* Do nothing in post execute */
	}

	@Override
	public boolean preExecute() throws Exception, UnsupportedEncodingException {
		/* Do nothing in pre execute */
		return true;
	}

	@Override
	protected void validate() throws Exception {
		super.validate();
	}

	@Override
	public IInternalHttpServiceExecutionContext getContext() {
		// The inherited context is cast to the internal context type this command was built with.
		return (IInternalHttpServiceExecutionContext) context;
	}

	@Override
	public void validateBatch() throws Exception {
		validate();
	}

	@Override
	public List<IBatchableCommand> getSubCommands() {
		// A fresh empty list is returned on each call, so a batch never expands this command.
		return new ArrayList<IBatchableCommand>();
	}

}
