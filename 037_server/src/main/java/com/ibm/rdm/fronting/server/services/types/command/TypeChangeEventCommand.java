/*
 * After a DELETE of a type resource, announces the deletion by building an ArtifactDeleted event
 * from the fronting URL, the project's owning context URL and the current timestamp. Requests with
 * any other method skip this.
 */
package com.ibm.rdm.fronting.server.services.types.command;

import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.artifact.ArtifactDeleted;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.jfs.app.http.util.HttpConstants;

public class TypeChangeEventCommand extends RRSHttpCommandBase{

	private boolean skipExecution = false; 
	
	public TypeChangeEventCommand(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decoratedHandler) {
		super(httpContext, decoratedHandler);
	}

	
	protected void execute() throws Exception{
		if(skipExecution)
			return;

		 
		//raise the artifactDeleted event for the deleted type resource
		String requestUri = getRequestUriResourceMapping().getRRSFrontingResourceUrl();
		String timeStamp = PubUtils.getInstance().getCurrentTimestamp();
		ArtifactDeleted artifactDeletedEvent = new ArtifactDeleted(requestUri,getProjectContext().getOwningContextUrl(),timeStamp);
		// The event goes through processAsyncEvent; this command neither waits for nor inspects
		// any result.
		ChangeEventDispatcher.processAsyncEvent(artifactDeletedEvent);
		
	}
	

	@Override
	protected void validate() throws Exception {
		// This is the same DELETE-only check that the type cache removal command uses.
		if( !HttpConstants.HttpMethod.DELETE.name().equals(httpContext.getRequest().getRequestLine().getMethod()))
		{
			skipExecution = true;
		}
		
	}
}
