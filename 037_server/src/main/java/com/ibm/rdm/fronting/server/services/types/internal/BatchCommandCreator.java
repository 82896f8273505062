/*
 * Builds one batch request that fetches every given type URL through the internal type service.
 * Each child GET command runs with the incoming request's access token and correlation ID, so the
 * whole batch is traced as part of that request. The caller runs the returned batch.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.io.IOException;

public class BatchCommandCreator 
{
	public static BatchRequestCommand createBatchCommandFromQuery(IInternalHttpServiceExecutionContext context, Iterable<String> typeUrls) throws IOException, Exception
	{
		BatchRequestCommand batchCmd = BatchRequestCommand.create(context, new TypeServiceInternal());
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		// Read once, outside the loop, so every child command shares the same correlation ID.
		String corellationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		for(String typeUrl : typeUrls)
		{
			IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Types, typeUrl, null, corellationId);
			// The cast relies on create returning a TypeGetBatchableRequest for this context.
			TypeGetBatchableRequest getTypeCmd = (TypeGetBatchableRequest) TypeGetBatchableRequest.create(commandContext, new TypeServiceInternal());
			batchCmd.addCommand(getTypeCmd);
		}
		// An empty iterable yields a batch with no commands.
		return batchCmd;

	}
}
