package com.ibm.rdm.fronting.server.core.request.bufferedContent;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;

/** 
 * Provides content buffering for the response from the WRS
 * 
 */
public class BufferHttpResponseCommand extends RRSHttpCommandBase {

	/**
	 * Factory that always returns a new command bound to the given context and domain service.
	 */
	public static BufferHttpResponseCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		
		return new BufferHttpResponseCommand(context, domainService);
	}

	protected BufferHttpResponseCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}
	
	/**
	 * Must run before any command that reads or rewrites the response body; afterwards the body
	 * can be read more than once.
	 */
	protected void execute() throws Exception {
		
		//if we dont do this, then the body can only be read once along the pipeline.
		
		httpContext.getBufferedContentProvider().ensureRepeatableResponse();
	}
	
	protected void validate() throws Exception {
		
	}
}
