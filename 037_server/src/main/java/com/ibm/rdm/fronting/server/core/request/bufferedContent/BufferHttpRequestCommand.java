package com.ibm.rdm.fronting.server.core.request.bufferedContent;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;

/**
 *
 * Provides content buffering for the request to the WRS
 *
 */

public class BufferHttpRequestCommand extends RRSHttpCommandBase {

	/**
	 * Factory used by the pipeline; it always returns a new command bound to the given context and
	 * domain service.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		
		return new BufferHttpRequestCommand(context,domainService);
	}

	protected BufferHttpRequestCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}
	
	/**
	 * Runs before any later command reads the request body, so every later reader sees the same
	 * bytes from the buffered copy.
	 */
	protected void execute() throws Exception {

		//if we dont do this, then the body can only be read once along the pipeline.
		
		httpContext.getBufferedContentProvider().ensureRepeatableRequest();
	}

	protected void validate() throws Exception {
	}
}
