/*
 * Runs batched requirement sub-requests for the multi-request service. It first checks that every
 * PUT sub-request declares RDF/XML content and rejects the whole batch with a bad-request error
 * otherwise. A non-empty batch made only of GETs runs as one BatchRequestCommand of
 * RequirementGetRequest commands, with responses matched to requests by position. Every other
 * batch goes to the inherited handler with PUT as the only allowed method.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiResponseInfo;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.MultiRequestServiceInternal;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class RequirementBatchServiceInternal extends MultiRequestServiceInternal {

	//allowed to PUT a requirement in a batch request.
	private final static List<String> allowedMethods = Arrays.asList("PUT"); //$NON-NLS-1$
	
	@Override
	protected Collection<MultiResponseInfo> getMultiResponses(
			IInternalHttpServiceExecutionContext context,
			List<MultiRequestInfo> multiRequests) throws Exception {

		ArrayList<MultiResponseInfo> multiResponses = new ArrayList<MultiResponseInfo>();		

		boolean allGetRequests = true;
		for (MultiRequestInfo requestInfo: multiRequests){
		
			// Method names are turned into HttpMethod enum constants, so a name with no matching
			// constant makes valueOf throw.
			if (HttpMethod.GET != HttpMethod.valueOf(requestInfo.getMethod()))
				allGetRequests = false;
			
			if (HttpMethod.PUT == HttpMethod.valueOf(requestInfo.getMethod())){
				final String contentType = requestInfo.getContentType();
				// A prefix match accepts parameters after the RDF/XML mime type, such as a
				// charset.
				if (contentType != null && contentType.startsWith(HttpContentTypes.RdfXml.getMimeType()) ) {
					continue;					
				} else {
					// A missing content type is rejected the same way, and the message reports the
					// received type next to RDF/XML.
					final String msg = NLS.bind(ServerMessages.RequirementBatchServiceInternal_1, contentType, HttpContentTypes.RdfXml.toString());
					throw RRSException.newBadRequestException(msg);
				}
			}
		}
		
		// An empty batch also takes the else branch.
		if (allGetRequests && !multiRequests.isEmpty()){
			BatchRequestCommand batchCmd = BatchRequestCommand.create(context, new RequirementServiceInternal());
			IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
			for (MultiRequestInfo requestInfo: multiRequests){
				
				if (HttpMethod.GET == HttpMethod.valueOf(requestInfo.getMethod())){
				    HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				    String resourceUrl = requestInfo.getLocation();
				    
					// Each GET runs in its own command context against the Resources service at
					// the sub-request's location. The context carries the caller's access token
					// and correlation id.
					IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), Service.Resources, resourceUrl, additionalHeaders, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
					RequirementGetRequest getRequirementCmd = (RequirementGetRequest)RequirementGetRequest.create(commandContext, new RequirementServiceInternal());
					batchCmd.addCommand(getRequirementCmd);
					
				}
			}
			batchCmd.call();

			// Response i is paired with request i. This holds because every request here is a GET,
			// so exactly one command was added per request, in the same order.
			for (int i=0; i < batchCmd.getCommands().size(); i++){
				IBatchableCommand getRequirementCmd = batchCmd.getCommands().get(i);
				MultiResponseInfo responseInfo = new MultiResponseInfo(getRequirementCmd.getContext().getResponse(), multiRequests.get(i));
				multiResponses.add(responseInfo);
			}				
			return multiResponses;
		} else {
			return getMultiResponses(context, multiRequests, allowedMethods);
		}
	}

	@Override
	protected Service getServiceInfo(String requestURI){
		// This always returns null, whatever URI is given.
		return null;
	}
	

}
